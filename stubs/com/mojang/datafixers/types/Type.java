// Stand-in for Mojang's DataFixerUpper type: nothing here fixes data, so it is an empty type.
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
