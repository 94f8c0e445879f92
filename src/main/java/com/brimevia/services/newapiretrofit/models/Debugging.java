/*
 * Reply of the debugging endpoint, holding one flag that only reflection, such as Gson, can read.
 */
package com.brimevia.services.newapiretrofit.models;

public class Debugging {
    private boolean debugging;
}
