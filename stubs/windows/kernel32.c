/*
 * Stand-in for the Windows kernel32 library, as jna-platform's Kernel32 reaches it: the Linux
 * thread id, no module handle, and ERROR_CALL_NOT_IMPLEMENTED as the last error.
 * jna-platform calls it with the stdcall convention, which JNA on Linux refuses after finding the
 * name (IllegalArgumentException): the names must exist, the answers are for a JNA that calls.
 */
#define _GNU_SOURCE
#include <stddef.h>
#include <stdint.h>
#include <sys/syscall.h>
#include <unistd.h>

unsigned GetCurrentThreadId(void) { return (unsigned) syscall(SYS_gettid); }
void *GetModuleHandleW(const uint16_t *name) { return NULL; }
unsigned GetLastError(void) { return 120; }
