// Stand-in for Forge's Capability (not the real class): names a kind of service a block entity can offer, such as energy storage.
package net.minecraftforge.common.capabilities;

public final class Capability<T> {
    private final String name;

    Capability(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return "Capability[" + name + "]"; }
}
