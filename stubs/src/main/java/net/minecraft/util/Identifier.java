// Stand-in for the game's Identifier (Minecraft is not served by any registry): namespace:path,
// rejecting the characters the game rejects.
package net.minecraft.util;

public final class Identifier {
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        if (!namespace.chars().allMatch(c -> valid(c) && c != '/')) {
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of " + namespace + ":" + path);
        }
        if (!path.chars().allMatch(Identifier::valid)) {
            throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    private static boolean valid(int c) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || c == '/';
    }

    public static Identifier of(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    /** "ns:path", or "path" in the minecraft namespace. */
    public static Identifier of(String id) {
        int colon = id.indexOf(':');
        // A namespace left empty, as in ":path", stays empty here and passes the check, unlike
        // Minecraft, which reads it as the minecraft namespace.
        return colon < 0 ? new Identifier("minecraft", id) : new Identifier(id.substring(0, colon), id.substring(colon + 1));
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
