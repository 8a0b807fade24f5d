// Stand-in for brigadier's CommandExceptionType (com.mojang.brigadier.exceptions): marker for an exception kind.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
