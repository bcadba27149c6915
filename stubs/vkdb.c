/* Stand-in for the native library vkdb behind VkPeakNcnn. On a phone it drives the GPU through
 * Vulkan and runs the vkpeak benchmarks; here there is no GPU. The system driver is a fixed stand-in
 * device, Turnip is libvulkan_freedreno.so from the folder of this library (as in an app's native
 * library folder), and the benchmarks time the work that their arguments ask for on the CPU. */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define SYSTEM_DEVICE "vkdb stand-in GPU"
#define SYSTEM_DRIVER "stand-in system driver 1.0"

static const char *device = SYSTEM_DEVICE, *driver = SYSTEM_DRIVER;

static void *load_turnip(void) {
    Dl_info self;
    char path[4096];
    if (!dladdr((void *)load_turnip, &self)) return NULL;
    snprintf(path, sizeof path, "%s", self.dli_fname);
    char *slash = strrchr(path, '/');
    size_t dir = slash ? (size_t)(slash + 1 - path) : 0;
    snprintf(path + dir, sizeof path - dir, "libvulkan_freedreno.so");
    return dlopen(path, RTLD_NOW);
}

static double now(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

static jstring str(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

/* type 0: the system driver, always there; type 1: Turnip, there when its library loads. */
JNIEXPORT jboolean JNICALL Java_us_evnodex_vkdb_android_VkPeakNcnn_IsVulkanSupported(JNIEnv *env, jobject obj, jint type) {
    return type != 1 || load_turnip() != NULL;
}

JNIEXPORT void JNICALL Java_us_evnodex_vkdb_android_VkPeakNcnn_ResetVulkan(JNIEnv *env, jobject obj, jint type) {
    void *turnip;
    if (type != 1) {
        device = SYSTEM_DEVICE;
        driver = SYSTEM_DRIVER;
    } else if ((turnip = load_turnip())) {
        device = ((const char *(*)(void))dlsym(turnip, "turnip_device_name"))();
        driver = ((const char *(*)(void))dlsym(turnip, "turnip_driver_info"))();
    } else {
        device = driver = NULL;
    }
}

JNIEXPORT jstring JNICALL Java_us_evnodex_vkdb_android_VkPeakNcnn_GetVkDevice(JNIEnv *env, jobject obj) {
    return str(env, device ? device : "No vulkan device");
}

JNIEXPORT jstring JNICALL Java_us_evnodex_vkdb_android_VkPeakNcnn_GetDriverInfo(JNIEnv *env, jobject obj) {
    return str(env, driver ? driver : "No vulkan device");
}

JNIEXPORT jstring JNICALL Java_us_evnodex_vkdb_android_VkPeakNcnn_CollectVulkaninfoJson(JNIEnv *env, jobject obj) {
    char json[1024];
    if (!device) return str(env, "{}");
    snprintf(json, sizeof json,
             "{\"deviceName\": \"%s\", \"driverInfo\": \"%s\", \"capabilities\": {\"device\": {\"extensions\": {"
             "\"VK_KHR_16bit_storage\": 1, \"VK_KHR_8bit_storage\": 1, \"VK_KHR_shader_float16_int8\": 1, "
             "\"VK_KHR_driver_properties\": 1}}}}",
             device, driver);
    return str(env, json);
}

/* a = a * b + c over `lanes` values of type T, `reps` times: two operations a value a pass. */
#define BENCH(T, b, c)                                                                   \
    do {                                                                                 \
        T a[4] = {1, 2, 3, 4};                                                           \
        for (long r = 0; r < reps; r++)                                                  \
            for (int i = 0; i < lanes; i++) a[i] = (T)(a[i] * (T)(b) + (T)(c));          \
        for (int i = 0; i < lanes; i++) sink += (double)a[i];                            \
    } while (0)

static volatile double sink;

/* Run(loop, countMb, cmdLoop, storage, arith, packing), as runCollectAndBench calls it: packing is
 * the lanes a value (1 scalar, 4 vec4); 256, the matrix units, the stand-in lacks and answers 0.
 * arith names the type: fp32, fp16, fp64, int32, int16, int64, int8, bf16 (the half types are
 * computed in fp32); storage does not change the CPU work. */
JNIEXPORT jfloat JNICALL Java_us_evnodex_vkdb_android_VkPeakNcnn_Run(JNIEnv *env, jobject obj, jint loop, jint countMb,
                                                                    jint cmdLoop, jint storage, jint arith, jint packing) {
    int lanes = packing;
    long reps = (long)loop * cmdLoop * countMb * 4096;
    if (lanes != 1 && lanes != 4) return 0;
    double t = now();
    switch (arith) {
    case 0: case 1: case 7: BENCH(float, 0.999f, 0.001f); break;
    case 2: BENCH(double, 0.999, 0.001); break;
    case 3: BENCH(uint32_t, 3, 1); break;
    case 4: BENCH(uint16_t, 3, 1); break;
    case 5: BENCH(uint64_t, 3, 1); break;
    case 6: BENCH(uint8_t, 3, 1); break;
    default: return 0;
    }
    double secs = now() - t;
    return (jfloat)(2.0 * reps * lanes / (secs > 1e-9 ? secs : 1e-9) / 1e9);
}

/* Run_copy(countMb, cmdLoop, from, to): copies countMb MiB cmdLoop times between host (0) and
 * device (1) buffers, both in host memory here; answers GB/s. */
JNIEXPORT jfloat JNICALL Java_us_evnodex_vkdb_android_VkPeakNcnn_Run_1copy(JNIEnv *env, jobject obj, jint countMb,
                                                                          jint cmdLoop, jint from, jint to) {
    size_t size = (size_t)countMb << 20;
    char *src = malloc(size), *dst = malloc(size);
    if (!src || !dst) {
        free(src);
        free(dst);
        return 0;
    }
    memset(src, from + 1, size);
    memset(dst, to, size);
    double t = now();
    for (int i = 0; i < cmdLoop; i++) memcpy(dst, src, size);
    double secs = now() - t;
    sink += dst[size - 1];
    free(src);
    free(dst);
    return (jfloat)((double)size * cmdLoop / (secs > 1e-9 ? secs : 1e-9) / 1e9);
}
