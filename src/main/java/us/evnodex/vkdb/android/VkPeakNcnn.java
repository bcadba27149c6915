package us.evnodex.vkdb.android;

public class VkPeakNcnn
{
    /**
     * Implemented in native code; returns the measured peak for the given loop, size (MB) and command
     * loop counts and the storage, arithmetic and packing types, or 0 or less when unsupported.
     */
    public native float Run(int loop, int count_mb, int cmd_loop, int storage, int arith, int packing);
    public native float Run_copy(int count_mb, int cmd_loop, int from, int to);
    public native String GetVkDevice();
    public native String GetApiVersion();
    public native String GetDriverVersion();
    public native boolean IsVulkanSupported(int icd_type);
    public native void ResetVulkan(int icd_type);
    public native String GetDriverInfo();
    public native String CollectVulkaninfoJson();

    static {
        // The native methods above resolve only after this library loads; a missing library throws
        // UnsatisfiedLinkError when the class initializes.
        System.loadLibrary("vkdb");
    }
}
