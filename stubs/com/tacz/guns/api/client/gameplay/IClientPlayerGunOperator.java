// Stand-in for TACZ's client gun-operator API: only the members this mod calls; the local player
// aims while the host says so.
package com.tacz.guns.api.client.gameplay;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.player.LocalPlayer;

public interface IClientPlayerGunOperator {
    // Host: whether the local player aims its gun.
    AtomicBoolean AIMING = new AtomicBoolean();

    static IClientPlayerGunOperator fromLocalPlayer(LocalPlayer player) {
        // The player is ignored and the shared flag is read; in TACZ the player itself answers.
        return AIMING::get;
    }

    boolean isAim();
}
