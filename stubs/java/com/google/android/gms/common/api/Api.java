/* Stand-in for Play services' Api: the name of a service a client adds. */
package com.google.android.gms.common.api;

/**
 * Neither generic nor holding a client builder, unlike Play services' Api<O>.
 */
public class Api {
}
