// Stand-in for Minecraft's Identifier: a namespaced resource name.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    /**
     * Unlike the game's parse, invalid characters are not rejected.
     */
    public static Identifier parse(String location) {
        int colon = location.indexOf(':');
        return colon < 0 ? new Identifier("minecraft", location) : new Identifier(location.substring(0, colon), location.substring(colon + 1));
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    @Override public String toString() { return namespace + ":" + path; }
}
