/*
 * Stand-in for the Windows advapi32 registry calls behind jna-platform's Advapi32Util key and
 * value helpers: a registry without any of the keys that refuses to create them. Opening a key
 * answers ERROR_FILE_NOT_FOUND (the helpers report "no such key/value" or throw), creating one
 * answers ERROR_ACCESS_DENIED (the helpers throw). jna-platform loads it as "Advapi32", so the
 * build names it libAdvapi32.so. It calls with the stdcall convention, which JNA on Linux refuses
 * after finding the name (IllegalArgumentException): the names must exist, the answers are for a
 * JNA that calls.
 */
#include <stddef.h>
#include <stdint.h>

#define ERROR_FILE_NOT_FOUND 2
#define ERROR_ACCESS_DENIED 5

int RegOpenKeyExW(void *key, const uint16_t *subKey, unsigned options, unsigned access, void **result)
{
    if (result) *result = NULL;
    return ERROR_FILE_NOT_FOUND;
}

int RegCreateKeyExW(void *key, const uint16_t *subKey, unsigned reserved, const uint16_t *keyClass, unsigned options,
        unsigned access, void *security, void **result, unsigned *disposition)
{
    if (result) *result = NULL;
    return ERROR_ACCESS_DENIED;
}
