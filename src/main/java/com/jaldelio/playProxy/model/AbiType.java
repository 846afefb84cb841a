/*
 * Enumerates the CPU ABI choices, from automatic through x86_64.
 */
package com.jaldelio.playProxy.model;

public enum AbiType {
    automatic(0),
    arm64_v8a(1),
    armeabi(2),
    armeabi_v7a(3),
    mips(4),
    mips64(5),
    x86(6),
    x86_64(7);

    AbiType(int value) {
    }
}
