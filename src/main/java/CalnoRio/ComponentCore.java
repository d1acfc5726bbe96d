package CalnoRio;

/** Root of the components' engines. */
public class ComponentCore {

    /** True while the owning component's constructor sets the engine's defaults. */
    public boolean initializing;
}
