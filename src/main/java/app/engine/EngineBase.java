/*
 * Base for engine classes: maps the device ABI reported by android.os.Build to an Architecture
 * value, and defines the exception that UciEngine raises when its engine resource id is zero.
 */
package app.engine;

import android.os.Build;

public abstract class EngineBase {

       public enum Architecture {
        x86, x86_64, arm, arm7, arm7_64, arm8, arm8_64,
        mips, mips_64, x86_PIE, x86_64_PIE, arm_PIE, arm7_PIE,
        arm7_64_PIE, arm8_PIE, arm8_64_PIE, mips_PIE, mips_64_PIE
    }

    public static Architecture getArchitecture() {
        String cpuAbi = Build.CPU_ABI;
        // PIE variants are chosen on API 21 (Lollipop) and later; for example, an x86 device on
        // API 23 gives x86_PIE.
        boolean pie = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        if ("x86".equals(cpuAbi)) {
            return pie ? Architecture.x86_PIE : Architecture.x86;
        } else if ("x86_64".equals(cpuAbi)) {
            return pie ? Architecture.x86_64_PIE : Architecture.x86_64;
        } else if ("mips".equals(cpuAbi)) {
            return pie ? Architecture.mips_PIE : Architecture.mips;
        } else if ("mips64".equals(cpuAbi)) {
            return pie ? Architecture.mips_64_PIE : Architecture.mips_64;
        } else if ("armeabi-v7a".equals(cpuAbi)) {
            return pie ? Architecture.arm7_PIE : Architecture.arm7;
        } else if ("armeabi-v8a".equals(cpuAbi)) {
            return pie ? Architecture.arm8_PIE : Architecture.arm8;
        } else if ("arm64-v7a".equals(cpuAbi)) {
            return pie ? Architecture.arm7_64_PIE : Architecture.arm7_64;
        } else if ("arm64-v8a".equals(cpuAbi)) {
            return pie ? Architecture.arm8_64_PIE : Architecture.arm8_64;
        }
        // Only exact matches on the primary ABI string are recognised, and any other value falls
        // back to arm or arm_PIE.
        return pie ? Architecture.arm_PIE : Architecture.arm;
    }

    public static class EngineResourceException extends RuntimeException {
    }

}
