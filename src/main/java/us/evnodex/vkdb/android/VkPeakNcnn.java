package us.evnodex.vkdb.android;

public class VkPeakNcnn
{
    /**
     * Implemented in native code; returns a float measurement for m, n, k sizes over the given
     * loop and warmup counts.
     */
    public native float Run(int m, int n, int k, int loop, int warmup, int queue);
    public native float Run_copy(int gpu_stream, int gpu_trans, int host_trans, int loop);
    public native String GetVkDevice();
    public native String GetApiVersion();
    public native String GetDriverVersion();
    public native boolean IsVulkanSupported(int do_init);
    public native void ResetVulkan(int use_gpu_index);
    public native String GetDriverInfo();
    public native String CollectVulkaninfoJson();

    static {
        // The native methods above resolve only after this library loads; a missing library throws
        // UnsatisfiedLinkError when the class initializes.
        System.loadLibrary("vkdb");
    }
}
