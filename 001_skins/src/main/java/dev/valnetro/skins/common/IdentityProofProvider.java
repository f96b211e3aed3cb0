/*
 * Supplies an identity proof string for a player UUID and plugin version.
 */
package dev.valnetro.skins.common;

import java.util.UUID;

public interface IdentityProofProvider {
  String proof(UUID player, String pluginVersion);
}
