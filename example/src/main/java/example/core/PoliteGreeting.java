package example.core;

import example.api.Formatter;
import example.api.Greeting;

public class PoliteGreeting implements Greeting {
    private final Formatter formatter;

    public PoliteGreeting(Formatter formatter) {
        this.formatter = formatter;
    }

    @Override
    public String greet(String name) {
        return formatter.format("Good day, " + name + ".");
    }
}
