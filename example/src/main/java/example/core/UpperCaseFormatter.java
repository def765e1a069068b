package example.core;

import example.api.Formatter;

public class UpperCaseFormatter extends Formatter {
    @Override
    public String format(String text) {
        return text.toUpperCase();
    }
}
