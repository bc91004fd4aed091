/*
 * An empty class that declares no fields or methods and holds no state.
 */
package com.zalmetor.zalmetor;

public class Kpi {
}
