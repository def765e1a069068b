package example.api;

public abstract class Formatter {
    public abstract String format(String text);
}
