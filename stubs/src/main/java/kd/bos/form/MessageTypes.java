// Stand-in for the platform class kd.bos.form.MessageTypes: the kind of a shown message.
package kd.bos.form;

public enum MessageTypes {
    Default
}
