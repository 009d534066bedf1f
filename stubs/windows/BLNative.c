/*
 * Stand-in for BLNative, the product's own native library on Windows: the JNI side of
 * com.dorlera.browserlock.win.natives.NativeProxy, built for Linux.
 * Process work is real: /proc gives the process list, names, parents, paths, owners and the
 * stopped state; kill() with SIGKILL, SIGSTOP and SIGCONT terminates, suspends and resumes.
 * When DISPLAY can be opened, X11 gives the processes owning top-level windows (_NET_WM_PID),
 * the CLIPBOARD selection and the screen count. Every other method gives the answer that means
 * "nothing to do" or "not detected" to its caller.
 */
#include <jni.h>
#include <X11/Xatom.h>
#include <X11/Xlib.h>
#include <X11/Xutil.h>
#include <dirent.h>
#include <limits.h>
#include <pthread.h>
#include <pwd.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>

#define FN(name) Java_com_dorlera_browserlock_win_natives_NativeProxy_##name
#define RECORD_SIZE (2 * PATH_MAX + 1024)
#define MAX_OWNERS 256

/* ---------- Java strings ---------- */

/* Builds a Java string from UTF-8 bytes through String(byte[], "UTF-8"). */
static jstring new_string(JNIEnv *env, const char *text)
{
    jsize len = (jsize) strlen(text);
    jbyteArray bytes = (*env)->NewByteArray(env, len);
    if (!bytes) return NULL;
    (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) text);
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, string_class, "<init>", "([BLjava/lang/String;)V");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jstring result = (*env)->NewObject(env, string_class, init, bytes, charset);
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, string_class);
    return result;
}

/* ---------- /proc ---------- */

/* Next numeric entry of /proc, or 0 at the end. */
static long next_pid(DIR *dir)
{
    struct dirent *entry;
    while (dir && (entry = readdir(dir))) {
        char *end;
        long pid = strtol(entry->d_name, &end, 10);
        if (*end == '\0' && pid > 0) return pid;
    }
    return 0;
}

/* Name, state and parent pid from /proc/<pid>/stat; 0 when there is no such process. */
static int read_stat(long pid, char *name, size_t size, char *state, long *ppid)
{
    char path[64], buf[1024];
    if (pid <= 0) return 0;
    snprintf(path, sizeof path, "/proc/%ld/stat", pid);
    FILE *file = fopen(path, "r");
    if (!file) return 0;
    size_t n = fread(buf, 1, sizeof buf - 1, file);
    fclose(file);
    buf[n] = '\0';
    char *open = strchr(buf, '('), *close = strrchr(buf, ')');
    if (!open || !close || close < open || sscanf(close + 1, " %c %ld", state, ppid) != 2) return 0;
    size_t len = (size_t) (close - open - 1) < size ? (size_t) (close - open - 1) : size - 1;
    memcpy(name, open + 1, len);
    name[len] = '\0';
    for (char *c = name; *c; c++) if (*c == '|') *c = '_';
    return 1;
}

/*
 * One record in the pipe form MonitoredProcess parses:
 * pid|name|parent name|internal name|path|file description|hwnd|capture evasion|class names.
 * Linux has no internal name; the file description is the process name.
 */
static int process_record(long pid, const char *hwnd, const char *classes, char *out, size_t size)
{
    char name[256], parent[256] = "", path[PATH_MAX] = "", link[64], state;
    long ppid, unused;
    if (!read_stat(pid, name, sizeof name, &state, &ppid)) return 0;
    if (!read_stat(ppid, parent, sizeof parent, &state, &unused)) parent[0] = '\0';
    snprintf(link, sizeof link, "/proc/%ld/exe", pid);
    ssize_t n = readlink(link, path, sizeof path - 1);
    path[n > 0 ? n : 0] = '\0';
    for (char *c = path; *c; c++) if (*c == '|') *c = '_';
    snprintf(out, size, "%ld|%s|%s||%s|%s|%s|0|%s", pid, name, parent, path, name, hwnd, classes);
    return 1;
}

static jboolean send_signal(jlong pid, int sig)
{
    return pid > 0 && pid <= INT_MAX && kill((pid_t) pid, sig) == 0;
}

JNIEXPORT jlongArray JNICALL FN(getAllProcessIDs)(JNIEnv *env, jobject self)
{
    size_t count = 0, capacity = 512;
    jlong *pids = malloc(capacity * sizeof *pids);
    DIR *dir = opendir("/proc");
    long pid;
    while (pids && (pid = next_pid(dir))) {
        if (count == capacity) {
            jlong *grown = realloc(pids, (capacity *= 2) * sizeof *pids);
            if (!grown) break;
            pids = grown;
        }
        pids[count++] = pid;
    }
    if (dir) closedir(dir);
    jlongArray result = (*env)->NewLongArray(env, (jsize) count);
    if (result && count) (*env)->SetLongArrayRegion(env, result, 0, (jsize) count, pids);
    free(pids);
    return result;
}

JNIEXPORT jstring JNICALL FN(getBackgroundProcessData)(JNIEnv *env, jobject self, jlong pid, jboolean suspendFlag)
{
    char record[RECORD_SIZE];
    return new_string(env, process_record(pid, "", "", record, sizeof record) ? record : "");
}

JNIEXPORT jstring JNICALL FN(getNameFromProcessId)(JNIEnv *env, jobject self, jlong pid)
{
    char name[256], state;
    long ppid;
    return read_stat(pid, name, sizeof name, &state, &ppid) ? new_string(env, name) : NULL;
}

/* The first process whose name matches, case ignored; a trailing ".exe" in the query is optional. -1 when none. */
JNIEXPORT jlong JNICALL FN(getProcessIdFromName)(JNIEnv *env, jobject self, jstring processName)
{
    if (!processName) return -1;
    const char *wanted = (*env)->GetStringUTFChars(env, processName, NULL);
    size_t len = strlen(wanted);
    size_t bare = len > 4 && strcasecmp(wanted + len - 4, ".exe") == 0 ? len - 4 : len;
    char name[256], state;
    long pid, ppid, found = -1;
    DIR *dir = opendir("/proc");
    while (found < 0 && (pid = next_pid(dir))) {
        if (read_stat(pid, name, sizeof name, &state, &ppid)
                && (strcasecmp(name, wanted) == 0 || (strlen(name) == bare && strncasecmp(name, wanted, bare) == 0)))
            found = pid;
    }
    if (dir) closedir(dir);
    (*env)->ReleaseStringUTFChars(env, processName, wanted);
    return found;
}

JNIEXPORT jlong JNICALL FN(getCurrentProcessId)(JNIEnv *env, jobject self)
{
    return getpid();
}

JNIEXPORT jboolean JNICALL FN(terminateProcess)(JNIEnv *env, jobject self, jlong pid)
{
    return send_signal(pid, SIGKILL);
}

JNIEXPORT jboolean JNICALL FN(suspendProcess)(JNIEnv *env, jobject self, jlong pid)
{
    return send_signal(pid, SIGSTOP);
}

JNIEXPORT jboolean JNICALL FN(resumeProcess)(JNIEnv *env, jobject self, jlong pid)
{
    return send_signal(pid, SIGCONT);
}

JNIEXPORT jboolean JNICALL FN(isSystemSettingsSuspended)(JNIEnv *env, jobject self, jlong pid)
{
    char name[256], state;
    long ppid;
    return read_stat(pid, name, sizeof name, &state, &ppid) && (state == 'T' || state == 't');
}

/* User name of the owner of /proc/<pid>; the uid as text when it has no name, "" without the process. */
JNIEXPORT jstring JNICALL FN(getProcessOwnerName)(JNIEnv *env, jobject self, jlong pid)
{
    char path[64], owner[256] = "", buf[4096];
    struct stat info;
    struct passwd entry, *found = NULL;
    snprintf(path, sizeof path, "/proc/%ld", (long) pid);
    if (pid > 0 && stat(path, &info) == 0) {
        if (getpwuid_r(info.st_uid, &entry, buf, sizeof buf, &found) == 0 && found)
            snprintf(owner, sizeof owner, "%s", found->pw_name);
        else
            snprintf(owner, sizeof owner, "%u", (unsigned) info.st_uid);
    }
    return new_string(env, owner);
}

/* The CPU's hypervisor flag, as the kernel lists it in /proc/cpuinfo. */
JNIEXPORT jboolean JNICALL FN(isVirtualMachine)(JNIEnv *env, jobject self)
{
    char line[8192];
    jboolean found = JNI_FALSE;
    FILE *file = fopen("/proc/cpuinfo", "r");
    while (file && !found && fgets(line, sizeof line, file)) {
        char *flag = strncmp(line, "flags", 5) == 0 ? strstr(line, " hypervisor") : NULL;
        found = flag && (flag[11] == ' ' || flag[11] == '\n' || flag[11] == '\0');
    }
    if (file) fclose(file);
    return found;
}

/* The CIM classes and properties the callers ask for, read from /sys/class/dmi/id; "" otherwise. */
JNIEXPORT jstring JNICALL FN(queryCIMV2Object)(JNIEnv *env, jobject self, jstring reportType, jstring objClassNames)
{
    static const char *const dmi[][3] = {
        {"Win32_BIOS", "SerialNumber", "product_serial"},
        {"Win32_BaseBoard", "SerialNumber", "board_serial"},
        {"Win32_ComputerSystem", "Manufacturer", "sys_vendor"},
        {"Win32_ComputerSystem", "Model", "product_name"},
    };
    char value[256] = "", path[64];
    if (reportType && objClassNames) {
        const char *cls = (*env)->GetStringUTFChars(env, reportType, NULL);
        const char *property = (*env)->GetStringUTFChars(env, objClassNames, NULL);
        for (size_t i = 0; i < sizeof dmi / sizeof dmi[0]; i++) {
            if (strcasecmp(cls, dmi[i][0]) || strcasecmp(property, dmi[i][1])) continue;
            snprintf(path, sizeof path, "/sys/class/dmi/id/%s", dmi[i][2]);
            FILE *file = fopen(path, "r");
            if (file && !fgets(value, sizeof value, file)) value[0] = '\0';
            if (file) fclose(file);
            value[strcspn(value, "\r\n")] = '\0';
        }
        (*env)->ReleaseStringUTFChars(env, reportType, cls);
        (*env)->ReleaseStringUTFChars(env, objClassNames, property);
    }
    return new_string(env, value);
}

/* ---------- X11 ---------- */

/*
 * Each call opens its own connection. While it is open, X errors (a window closing during a
 * scan) are ignored instead of ending the process; the lock keeps these calls from interleaving
 * their handler changes.
 */
static pthread_mutex_t x_lock = PTHREAD_MUTEX_INITIALIZER;
static XErrorHandler saved_handler;

static int ignore_x_error(Display *display, XErrorEvent *error)
{
    return 0;
}

static Display *open_display(void)
{
    pthread_mutex_lock(&x_lock);
    Display *display = XOpenDisplay(NULL);
    if (display) saved_handler = XSetErrorHandler(ignore_x_error);
    else pthread_mutex_unlock(&x_lock);
    return display;
}

static void close_display(Display *display)
{
    XSync(display, False);
    XSetErrorHandler(saved_handler);
    XCloseDisplay(display);
    pthread_mutex_unlock(&x_lock);
}

static long window_pid(Display *display, Atom pid_atom, Window window)
{
    Atom type;
    int format;
    unsigned long items, after;
    unsigned char *data = NULL;
    long pid = 0;
    if (XGetWindowProperty(display, window, pid_atom, 0, 1, False, XA_CARDINAL, &type, &format, &items, &after, &data) == Success
            && data && type == XA_CARDINAL && format == 32 && items == 1)
        pid = (long) *(unsigned long *) data;
    if (data) XFree(data);
    return pid;
}

struct owner { long pid; Window window; char classes[512]; };

/* Adds a window to its owner, so each process gets one record naming all its window classes. */
static int add_window(Display *display, struct owner *owners, int count, long pid, Window window)
{
    int i = 0;
    while (i < count && owners[i].pid != pid) i++;
    if (i == count) {
        if (count == MAX_OWNERS) return count;
        owners[count++] = (struct owner) { pid, window, "" };
    }
    XClassHint hint;
    if (XGetClassHint(display, window, &hint)) {
        char *classes = owners[i].classes;
        size_t used = strlen(classes);
        if (hint.res_class && !strstr(classes, hint.res_class) && !strchr(hint.res_class, '|'))
            snprintf(classes + used, sizeof owners[i].classes - used, "%s%s", used ? "," : "", hint.res_class);
        XFree(hint.res_name);
        XFree(hint.res_class);
    }
    return count;
}

/* Processes owning mapped top-level windows; a window manager's frame is looked through to its client. */
JNIEXPORT jobjectArray JNICALL FN(getWindowProcesses)(JNIEnv *env, jobject self)
{
    struct owner *owners = calloc(MAX_OWNERS, sizeof *owners);
    int count = 0;
    Display *display = owners ? open_display() : NULL;
    if (display) {
        Atom pid_atom = XInternAtom(display, "_NET_WM_PID", False);
        Window root, parent, *windows = NULL, *inner = NULL;
        unsigned int n = 0, m = 0;
        XWindowAttributes attributes;
        if (XQueryTree(display, DefaultRootWindow(display), &root, &parent, &windows, &n)) {
            for (unsigned int i = 0; i < n; i++) {
                if (!XGetWindowAttributes(display, windows[i], &attributes) || attributes.map_state != IsViewable) continue;
                Window client = windows[i];
                long pid = window_pid(display, pid_atom, client);
                if (pid <= 0 && XQueryTree(display, client, &root, &parent, &inner, &m)) {
                    for (unsigned int j = 0; j < m && pid <= 0; j++) pid = window_pid(display, pid_atom, client = inner[j]);
                    if (inner) XFree(inner);
                }
                if (pid > 0) count = add_window(display, owners, count, pid, client);
            }
            if (windows) XFree(windows);
        }
        close_display(display);
    }
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    char (*records)[RECORD_SIZE] = malloc((count ? count : 1) * sizeof *records);
    char hwnd[32];
    int kept = 0;
    for (int i = 0; records && i < count; i++) {
        snprintf(hwnd, sizeof hwnd, "0x%lx", (unsigned long) owners[i].window);
        kept += process_record(owners[i].pid, hwnd, owners[i].classes, records[kept], sizeof records[kept]);
    }
    jobjectArray result = (*env)->NewObjectArray(env, kept, string_class, NULL);
    for (int i = 0; result && i < kept; i++) {
        jstring record = new_string(env, records[i]);
        (*env)->SetObjectArrayElement(env, result, i, record);
        (*env)->DeleteLocalRef(env, record);
    }
    free(records);
    free(owners);
    return result;
}

/* The CLIPBOARD selection as UTF-8 text; "" without a display, an owner or an answer within a second. */
JNIEXPORT jstring JNICALL FN(getClipboardText)(JNIEnv *env, jobject self)
{
    char *text = NULL;
    Display *display = open_display();
    if (display) {
        Atom clipboard = XInternAtom(display, "CLIPBOARD", False);
        Atom utf8 = XInternAtom(display, "UTF8_STRING", False);
        Atom property = XInternAtom(display, "BL_CLIPBOARD", False);
        if (XGetSelectionOwner(display, clipboard) != None) {
            Window window = XCreateSimpleWindow(display, DefaultRootWindow(display), 0, 0, 1, 1, 0, 0, 0);
            XEvent event;
            int answered = 0;
            XConvertSelection(display, clipboard, utf8, property, window, CurrentTime);
            for (int tries = 0; tries < 20 && !answered; tries++) {
                answered = XCheckTypedWindowEvent(display, window, SelectionNotify, &event);
                if (!answered) usleep(50000);
            }
            Atom type;
            int format;
            unsigned long items, after;
            unsigned char *data = NULL;
            if (answered && event.xselection.property != None
                    && XGetWindowProperty(display, window, property, 0, LONG_MAX / 4, True, AnyPropertyType,
                            &type, &format, &items, &after, &data) == Success
                    && data && type == utf8 && format == 8)
                text = strndup((const char *) data, items);
            if (data) XFree(data);
            XDestroyWindow(display, window);
        }
        close_display(display);
    }
    jstring result = new_string(env, text ? text : "");
    free(text);
    return result;
}

/* Leaves the CLIPBOARD selection without an owner; "" means success to the caller. */
JNIEXPORT jstring JNICALL FN(clearClipboard)(JNIEnv *env, jobject self)
{
    Display *display = open_display();
    if (display) {
        XSetSelectionOwner(display, XInternAtom(display, "CLIPBOARD", False), None, CurrentTime);
        close_display(display);
    }
    return new_string(env, "");
}

static jint screen_count(void)
{
    Display *display = open_display();
    jint count = 0;
    if (display) {
        count = ScreenCount(display);
        close_display(display);
    }
    return count;
}

JNIEXPORT jint JNICALL FN(getDisplayCountSystemMetrics)(JNIEnv *env, jobject self) { return screen_count(); }
JNIEXPORT jint JNICALL FN(getDisplayCountEnumDisplay)(JNIEnv *env, jobject self) { return screen_count(); }
JNIEXPORT jint JNICALL FN(getDuplicateDisplayCount)(JNIEnv *env, jobject self) { return screen_count(); }

/* ---------- plain answers ---------- */

/* true: the caller's start goes on and its stop later calls enableEaseOfAccessKeys/showTaskBar. */
JNIEXPORT jboolean JNICALL FN(disableEaseOfAccessKeys)(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT void JNICALL FN(enableEaseOfAccessKeys)(JNIEnv *env, jobject self) {}
JNIEXPORT jboolean JNICALL FN(hideTaskBar)(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT void JNICALL FN(showTaskBar)(JNIEnv *env, jobject self) {}
/* true: nothing to retry (block) and zoom may start (enable). */
JNIEXPORT jboolean JNICALL FN(blockScreenCapture)(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL FN(enableScreenCapture)(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL FN(isDisplayHdcpCompliant)(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT void JNICALL FN(clearClipboardHistory)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL FN(restoreMinimizedProcess)(JNIEnv *env, jobject self, jstring processName) {}
JNIEXPORT void JNICALL FN(nativeZoom)(JNIEnv *env, jobject self, jint maxZoom, jboolean menu) {}
JNIEXPORT void JNICALL FN(initZoom)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL FN(stopNativeZoom)(JNIEnv *env, jobject self, jboolean reload, jboolean meeting) {}
JNIEXPORT void JNICALL FN(nativeZoomAPMode)(JNIEnv *env, jobject self, jint maxZoom, jboolean menu) {}
JNIEXPORT void JNICALL FN(stopNativeZoomAPMode)(JNIEnv *env, jobject self, jboolean reload, jboolean meeting) {}
/* false: no zoom is active, so the next Win+plus starts it again. */
JNIEXPORT jboolean JNICALL FN(triggerHotKey)(JNIEnv *env, jobject self, jint keyCode, jboolean disable) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(triggerHotKeyAPMode)(JNIEnv *env, jobject self, jint keyCode, jboolean disable) { return JNI_FALSE; }
JNIEXPORT void JNICALL FN(allowToggle)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL FN(allowToggleWebex)(JNIEnv *env, jobject self) {}
JNIEXPORT jboolean JNICALL FN(checkFocusOnFileExplorer)(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT void JNICALL FN(isAltKeyPressed)(JNIEnv *env, jobject self) {}
/* "": the integrity logger reports it as an empty native value. */
JNIEXPORT jstring JNICALL FN(getProcessIntegrityLevel)(JNIEnv *env, jobject self, jlong pid) { return new_string(env, ""); }
JNIEXPORT void JNICALL FN(detectPeripherals)(JNIEnv *env, jobject self) {}
JNIEXPORT jboolean JNICALL FN(isRDPDetected)(JNIEnv *env, jobject self) { return JNI_FALSE; }
