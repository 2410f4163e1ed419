/*
 * Keeps the current user in one lazily created instance whose map each setCurrentUser replaces
 * whole, so a reader sees either the old user or the new one, never a mix of the two.
 */
package ru.pelraro.mrgservice;

/**
 * The game's current user, whose id goes with each purchase.
 */
public class MRGSUsers {
    private static MRGSUsers _instance = null;

    private volatile MRGSMap _currentUser = null;

    public static synchronized MRGSUsers instance() {
        if (_instance == null) {
            _instance = new MRGSUsers();
        }
        return _instance;
    }

    /**
     * Called by the engine's scripts when a player plays in a slot. Purchases need a slot above 0.
     */
    public void setCurrentUser(String userId, int slot) {
        MRGSMap user = new MRGSMap();
        user.put("userId", userId);
        user.put("slot", slot);
        _currentUser = user;
    }

    /**
     * A map with "userId" and "slot", or null when no user was set.
     */
    public MRGSMap getCurrentUser() {
        return _currentUser;
    }

    public String getCurrentUserId() {
        // Reads the volatile field once, so the null check and the get use the same map.
        MRGSMap user = _currentUser;
        return user == null ? null : (String) user.get("userId");
    }
}
