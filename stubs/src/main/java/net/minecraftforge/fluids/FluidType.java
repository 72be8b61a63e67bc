// Stand-in for Forge's FluidType (not the real class): the shared settings of a fluid's source and flowing forms.
package net.minecraftforge.fluids;

public class FluidType {
    private final Properties properties;

    public FluidType(Properties properties) {
        this.properties = properties;
    }

    /** The settings a fluid type is made with (the stand-in keeps none beyond the defaults). */
    public static final class Properties {
        private Properties() {}

        public static Properties create() { return new Properties(); }
    }
}
