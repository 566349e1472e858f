// Replacement for the absent mdcpk library: an immutable pair of two values.
package mdcpk.etc;

import java.util.Objects;

public class Pair<A, B>
{
	private final A first;
	private final B second;

	public Pair(A first, B second)
	{
		this.first = first;
		this.second = second;
	}

	public A getFirst()
	{
		return first;
	}

	public B getSecond()
	{
		return second;
	}

	/** Same as {@link #getFirst()}. */
	public A getK()
	{
		return first;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Pair<?, ?> p && Objects.equals(first, p.first) && Objects.equals(second, p.second);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(first, second);
	}

	@Override
	public String toString()
	{
		return "(" + first + ", " + second + ")";
	}
}
