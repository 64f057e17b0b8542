// Stand-in for the platform class kd.bos.form.control.Button: a button control; the source of its click events.
package kd.bos.form.control;

public class Button extends Control {
}
