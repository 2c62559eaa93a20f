/*
 * Declares an empty, package-private final class with no members.
 */
package com.pelnelor.tina.android.ipc.framework;

final class Constants {
}
