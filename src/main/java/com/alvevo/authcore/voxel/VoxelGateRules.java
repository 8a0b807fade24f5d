package com.alvevo.authcore.voxel;

import java.util.Set;
import java.util.function.Predicate;

/** Logica pura della gate voxel, testabile modulo-indipendente. */
public final class VoxelGateRules {
    /**
     * Static rules only; never instantiated.
     */
    private VoxelGateRules() {}
    
    /**
     * Il corpo di un player e' abilitato se la rbd posseduta o una delle sue chiavi di
     * autorita' e' abilitata in config, oppure, se {@code carriesNothing}, se e' abilitata
     * la chiave "authorityless".
     */
    public static boolean bodyEnabled(Set<String> authorityKeys, boolean isRbdHolder,
            boolean carriesNothing, Predicate<String> keyEnabled) {
        // The "rbd" key counts only for the holder. A non-holder whose keys happen to include
        // "rbd" still passes through the loop below.
        if (isRbdHolder && keyEnabled.test("rbd")) {
            return true;
        }
        // Any single enabled key is enough. An empty key set falls through to the authorityless
        // rule.
        for (String k : authorityKeys) {
            if (keyEnabled.test(k)) {
                return true;
            }
        }
        // Senza autorita' ne' rbd decide la chiave "authorityless".
        return carriesNothing && keyEnabled.test("authorityless");
    }

    /**
     * Ammesso se il bersaglio e' abilitato, oppure se il master e' on. Causa e ambiente
     * non cambiano l'esito.
     */
    public static boolean allowed(boolean causerEnabled, boolean targetEnabled, boolean environmental,
                                  boolean masterOverride) {
        // Equivalent to the five-argument form with no lust exception.
        return allowed(causerEnabled, targetEnabled, environmental, masterOverride, false);
    }

    /**
     * Come sopra, ma l'eccezione lust del bersaglio ammette il danno anche se il bersaglio
     * non e' abilitato.
     */
    public static boolean allowed(boolean causerEnabled, boolean targetEnabled, boolean environmental,
                                  boolean masterOverride, boolean targetIsLustReceivingException) {
        // Any one of the three flags admits the damage. The first two parameters do not affect the
        // result.
        return masterOverride || targetIsLustReceivingException || targetEnabled;
    }

    /** Il distacco di un arto richiede che causa e bersaglio siano entrambi abilitati. */
    public static boolean allowedLimbLoss(boolean causerEnabled, boolean targetEnabled) {
        return causerEnabled && targetEnabled;
    }
}
