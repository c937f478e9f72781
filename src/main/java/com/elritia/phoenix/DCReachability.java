/*
 * Reachability module; the core constructs and holds it.
 */
package com.elritia.phoenix;

public class DCReachability
{
}
