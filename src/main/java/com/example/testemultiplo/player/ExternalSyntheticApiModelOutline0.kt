/*
 * An empty public final class with no members or state.
 */
package com.example.testemultiplo.player

public final /* synthetic */ class ExternalSyntheticApiModelOutline0 {
}
