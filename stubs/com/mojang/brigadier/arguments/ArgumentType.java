// Stand-in for Brigadier's ArgumentType: turns the rest of a typed line into an argument's value.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /**
     * Takes the rest of the line as a String here; Brigadier reads from a StringReader and may
     * throw.
     */
    T parse(String rest);
}
