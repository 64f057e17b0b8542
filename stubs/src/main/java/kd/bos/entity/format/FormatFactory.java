// Stand-in for the platform class kd.bos.entity.format.FormatFactory: the formatter of a format type.
package kd.bos.entity.format;

public class FormatFactory {
    public static Formatter get(FormatTypes type) {
        return new Formatter(type);
    }
}
