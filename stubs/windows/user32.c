/*
 * Stand-in for the Windows user32 library, as jna-platform's User32 reaches it (the wide "W"
 * names where the API has both). This host has none of its windows or message queues, so each
 * call gives the plain answer: no windows to enumerate, no foreground window, no messages, and a
 * keyboard hook that cannot be installed. The callers' own failure paths then run.
 * jna-platform calls it with the stdcall convention, which JNA on Linux refuses after finding the
 * name (IllegalArgumentException): the names must exist, the answers are for a JNA that calls.
 */
#include <stddef.h>
#include <stdint.h>

typedef int BOOL;
typedef void *HANDLE;

BOOL EnumWindows(HANDLE callback, HANDLE data) { return 1; }
unsigned GetWindowThreadProcessId(HANDLE window, unsigned *pid) { if (pid) *pid = 0; return 0; }
BOOL IsWindowVisible(HANDLE window) { return 0; }
int GetWindowTextW(HANDLE window, uint16_t *text, int size) { if (text && size > 0) text[0] = 0; return 0; }
HANDLE GetForegroundWindow(void) { return NULL; }
BOOL ShowWindow(HANDLE window, int command) { return 0; }
BOOL PostMessageW(HANDLE window, unsigned msg, uintptr_t wparam, intptr_t lparam) { return 0; }
BOOL PostThreadMessageW(unsigned thread, unsigned msg, uintptr_t wparam, intptr_t lparam) { return 0; }
BOOL PeekMessageW(HANDLE msg, HANDLE window, unsigned first, unsigned last, unsigned remove) { return 0; }
/* 0 reads as WM_QUIT, so a message loop ends at once. */
BOOL GetMessageW(HANDLE msg, HANDLE window, unsigned first, unsigned last) { return 0; }
BOOL TranslateMessage(HANDLE msg) { return 0; }
intptr_t DispatchMessageW(HANDLE msg) { return 0; }
HANDLE SetWindowsHookExW(int id, HANDLE hook, HANDLE module, unsigned thread) { return NULL; }
intptr_t CallNextHookEx(HANDLE hook, int code, uintptr_t wparam, intptr_t lparam) { return 0; }
BOOL UnhookWindowsHookEx(HANDLE hook) { return 0; }
