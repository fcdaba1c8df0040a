/*
 * Pairs a raw message with an optional Decorator, which parsers apply after converting the
 * message.
 */
package com.pelsavio.pixiebob.source;

import com.pelsavio.pixiebob.source.decorator.Decorator;

public class DecoratedMessage {

    private Decorator decorator;

    private Object message;

    public DecoratedMessage(Object message, Decorator decorator) {
        this.message = message;
        this.decorator = decorator;
    }

    public Decorator getDecorator() {
        return decorator;
    }

    public Object getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // With no decorator this is the message alone, and a null message prints as null.
        return decorator == null ? String.valueOf(message)
                        : decorator + "|" + message;
    }

}
