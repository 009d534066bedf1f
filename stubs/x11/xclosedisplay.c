/*
 * Stand-in for libX11's XCloseDisplay (and libxcb's xcb_disconnect beside it), preloaded
 * (LD_PRELOAD) into the program on these Linux machines. When the keyboard and mouse hook library
 * (jnativehook 2.1.0) is unregistered, its hook thread disconnects the XCB connection of its
 * control display itself and then closes that display: the real XCloseDisplay would work on the
 * freed connection, and the process ends with 1 (libX11's I/O error, GDK's handler) or aborts on
 * a double free before the program writes its exit code. Here a connection that is disconnected
 * from outside libX11 is remembered, and the close of its display leaves it alone; every other
 * display is closed by libX11.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <pthread.h>
#include <X11/Xlib.h>

#define DROPPED_SLOTS 16

static pthread_mutex_t dropped_lock = PTHREAD_MUTEX_INITIALIZER;
static void *dropped[DROPPED_SLOTS];

static void *symbol(const char *library, const char *name) {
    return dlsym(dlopen(library, RTLD_LAZY), name);
}

void xcb_disconnect(void *connection) {
    static void (*real_disconnect)(void *);
    static void *x11_base;
    if (!real_disconnect) {
        Dl_info x11;
        real_disconnect = (void (*)(void *)) symbol("libxcb.so.1", "xcb_disconnect");
        if (dladdr(symbol("libX11.so.6", "XCloseDisplay"), &x11)) x11_base = x11.dli_fbase;
    }
    Dl_info caller;
    if (connection && dladdr(__builtin_return_address(0), &caller) && caller.dli_fbase != x11_base) {
        pthread_mutex_lock(&dropped_lock);
        for (int slot = 0; slot < DROPPED_SLOTS; slot++) {
            if (!dropped[slot]) {
                dropped[slot] = connection;
                break;
            }
        }
        pthread_mutex_unlock(&dropped_lock);
    }
    real_disconnect(connection);
}

int XCloseDisplay(Display *display) {
    static int (*real_close)(Display *);
    static void *(*xcb_connection)(Display *);
    if (!real_close) {
        real_close = (int (*)(Display *)) symbol("libX11.so.6", "XCloseDisplay");
        xcb_connection = (void *(*)(Display *)) symbol("libX11-xcb.so.1", "XGetXCBConnection");
    }
    void *connection = xcb_connection ? xcb_connection(display) : NULL;
    int was_dropped = 0;
    pthread_mutex_lock(&dropped_lock);
    for (int slot = 0; slot < DROPPED_SLOTS; slot++) {
        if (connection && dropped[slot] == connection) {
            dropped[slot] = NULL;
            was_dropped = 1;
        }
    }
    pthread_mutex_unlock(&dropped_lock);
    return was_dropped ? 0 : real_close(display);
}
