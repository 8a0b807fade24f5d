// Stand-in for brigadier's Message (com.mojang.brigadier): a text that a command error or tooltip carries.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
