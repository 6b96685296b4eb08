/*
 * Declares an empty class in this package with no members or behavior.
 */
package com.alletro.zive.graph

class GraphView_oldExternalSyntheticBackport0
