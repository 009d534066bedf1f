/*
 * Stand-in for libX11's XCloseDisplay, preloaded (LD_PRELOAD) into the program on these Linux
 * machines. The keyboard and mouse hook library (jnativehook 2.1.0) closes its record display
 * after the X server has already shut that connection; the real XCloseDisplay then raises a fatal
 * I/O error that ends the whole process with 1 before the program writes its exit code. A
 * connection that is already broken is left alone here; every other display is closed by libX11.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <X11/Xlib.h>

int XCloseDisplay(Display *display) {
    static int (*real_close)(Display *);
    static void *(*xcb_connection)(Display *);
    static int (*has_error)(void *);
    if (!real_close) {
        real_close = (int (*)(Display *)) dlsym(dlopen("libX11.so.6", RTLD_LAZY), "XCloseDisplay");
        xcb_connection = (void *(*)(Display *)) dlsym(dlopen("libX11-xcb.so.1", RTLD_LAZY), "XGetXCBConnection");
        has_error = (int (*)(void *)) dlsym(dlopen("libxcb.so.1", RTLD_LAZY), "xcb_connection_has_error");
    }
    if (xcb_connection && has_error && has_error(xcb_connection(display))) {
        return 0;
    }
    return real_close(display);
}
