/*
 * Stand-in for the Drive SDK's engine library (libdrivelib-shared), which is not available. JDrive
 * loads it before its JNI layer (stubs/native/JDrive.c), which in this stand-in needs nothing from it.
 *
 * Build: gcc -shared -fPIC -o libdrivelib-shared.so drivelib-shared.c
 */
int drivelib_shared_stand_in = 1;
