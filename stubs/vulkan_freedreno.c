/* Stand-in for Mesa's Turnip Vulkan driver, libvulkan_freedreno.so. No GPU is behind it: it only
 * names the device and driver that the vkdb stand-in (vkdb.c) reports while Turnip is selected. */
const char *turnip_device_name(void) { return "Turnip Adreno (stand-in)"; }
const char *turnip_driver_info(void) { return "Mesa Turnip (stand-in) 1.0"; }
