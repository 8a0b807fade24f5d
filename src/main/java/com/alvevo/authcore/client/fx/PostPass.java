package com.alvevo.authcore.client.fx;

import java.util.function.Consumer;

/**
 * One full-screen pass: a program name plus a hook to set its uniforms.
 */
public record PostPass(String program, Consumer<Uniforms> setup) {}
