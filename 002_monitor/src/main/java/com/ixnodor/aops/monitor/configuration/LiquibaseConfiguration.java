/*
 * Declares an empty class with no members, annotations or behaviour of its own.
 */
package com.ixnodor.aops.monitor.configuration;

public class LiquibaseConfiguration {
}
