/*
 * Stand-in for lp_solve's JNI library (liblpsolve55j), which no registry serves.
 * It implements only the native methods of lpsolve.LpSolve that DietaServlet
 * calls, and hands each on to lp_solve's C API (Debian's liblpsolve55-dev).
 * The lprec pointer lives in LpSolve's "long lp" field.
 */
#include <jni.h>
#include <stdint.h>
#include <lpsolve/lp_lib.h>

static jfieldID lpField;
static jmethodID lpConstructor;

static lprec *getLp(JNIEnv *env, jobject self) {
	return (lprec *) (intptr_t) (*env)->GetLongField(env, self, lpField);
}

static void fail(JNIEnv *env, const char *message) {
	jclass cls = (*env)->FindClass(env, "lpsolve/LpSolveException");
	if (cls != NULL) {
		(*env)->ThrowNew(env, cls, message);
	}
}

/* The elements of a Java array that holds at least size values (rows: index 0 unused, then one per column). */
static jdouble *getRow(JNIEnv *env, jdoubleArray row, int size) {
	if (row == NULL || (*env)->GetArrayLength(env, row) < size) {
		fail(env, "array too short for the model");
		return NULL;
	}
	return (*env)->GetDoubleArrayElements(env, row, NULL);
}

JNIEXPORT void JNICALL Java_lpsolve_LpSolve_init(JNIEnv *env, jclass cls) {
	lpField = (*env)->GetFieldID(env, cls, "lp", "J");
	lpConstructor = (*env)->GetMethodID(env, cls, "<init>", "(J)V");
}

JNIEXPORT jobject JNICALL Java_lpsolve_LpSolve_makeLp(JNIEnv *env, jclass cls, jint rows, jint columns) {
	lprec *lp = make_lp(rows, columns);
	if (lp == NULL) {
		fail(env, "make_lp failed");
		return NULL;
	}
	return (*env)->NewObject(env, cls, lpConstructor, (jlong) (intptr_t) lp);
}

JNIEXPORT void JNICALL Java_lpsolve_LpSolve_setInt(JNIEnv *env, jobject self, jint column, jboolean mustBeInt) {
	if (!set_int(getLp(env, self), column, mustBeInt ? TRUE : FALSE)) {
		fail(env, "set_int failed");
	}
}

JNIEXPORT void JNICALL Java_lpsolve_LpSolve_setUpbo(JNIEnv *env, jobject self, jint column, jdouble value) {
	if (!set_upbo(getLp(env, self), column, value)) {
		fail(env, "set_upbo failed");
	}
}

JNIEXPORT void JNICALL Java_lpsolve_LpSolve_setObjFn(JNIEnv *env, jobject self, jdoubleArray row) {
	lprec *lp = getLp(env, self);
	jdouble *values = getRow(env, row, get_Ncolumns(lp) + 1);
	if (values != NULL) {
		MYBOOL ok = set_obj_fn(lp, values);
		(*env)->ReleaseDoubleArrayElements(env, row, values, JNI_ABORT);
		if (!ok) {
			fail(env, "set_obj_fn failed");
		}
	}
}

JNIEXPORT void JNICALL Java_lpsolve_LpSolve_setMinim(JNIEnv *env, jobject self) {
	set_minim(getLp(env, self));
}

JNIEXPORT void JNICALL Java_lpsolve_LpSolve_addConstraint(JNIEnv *env, jobject self, jdoubleArray row, jint type, jdouble rh) {
	lprec *lp = getLp(env, self);
	jdouble *values = getRow(env, row, get_Ncolumns(lp) + 1);
	if (values != NULL) {
		MYBOOL ok = add_constraint(lp, values, type, rh);
		(*env)->ReleaseDoubleArrayElements(env, row, values, JNI_ABORT);
		if (!ok) {
			fail(env, "add_constraint failed");
		}
	}
}

JNIEXPORT void JNICALL Java_lpsolve_LpSolve_writeLp(JNIEnv *env, jobject self, jstring filename) {
	const char *name = (*env)->GetStringUTFChars(env, filename, NULL);
	if (name != NULL) {
		MYBOOL ok = write_lp(getLp(env, self), (char *) name);
		(*env)->ReleaseStringUTFChars(env, filename, name);
		if (!ok) {
			fail(env, "write_lp failed");
		}
	}
}

JNIEXPORT jint JNICALL Java_lpsolve_LpSolve_solve(JNIEnv *env, jobject self) {
	int result = solve(getLp(env, self));
	if (result == NOMEMORY) {
		fail(env, "solve ran out of memory");
	}
	return result;
}

JNIEXPORT jint JNICALL Java_lpsolve_LpSolve_getNrows(JNIEnv *env, jobject self) {
	return get_Nrows(getLp(env, self));
}

JNIEXPORT jint JNICALL Java_lpsolve_LpSolve_getNcolumns(JNIEnv *env, jobject self) {
	return get_Ncolumns(getLp(env, self));
}

/* Fills pv with the objective value, then the rows, then the columns. */
JNIEXPORT void JNICALL Java_lpsolve_LpSolve_getPrimalSolution(JNIEnv *env, jobject self, jdoubleArray pv) {
	lprec *lp = getLp(env, self);
	jdouble *values = getRow(env, pv, 1 + get_Nrows(lp) + get_Ncolumns(lp));
	if (values != NULL) {
		MYBOOL ok = get_primal_solution(lp, values);
		(*env)->ReleaseDoubleArrayElements(env, pv, values, 0);
		if (!ok) {
			fail(env, "get_primal_solution failed");
		}
	}
}

JNIEXPORT void JNICALL Java_lpsolve_LpSolve_deleteLp(JNIEnv *env, jobject self) {
	lprec *lp = getLp(env, self);
	if (lp != NULL) {
		delete_lp(lp);
		(*env)->SetLongField(env, self, lpField, 0);
	}
}
