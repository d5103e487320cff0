// Stand-in for NeoForge's IPayloadContext: only what the mod calls, plain host behaviour.
package net.neoforged.neoforge.network.handling;

/** Where a payload was received. */
@FunctionalInterface
public interface IPayloadContext {
    /** Runs the work on the receiving side's main thread. */
    void enqueueWork(Runnable work);
}
