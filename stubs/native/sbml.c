/* Stand-in for the native library sbml (not rebuilt); see README. */
#include <jni.h>
