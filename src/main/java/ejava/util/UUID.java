/*
 * Wraps a random java.util.UUID and formats its two 64-bit halves.
 */
package ejava.util;

/**
 * 随机 UUID，toSimpleString() 给出不带 '-' 的 32 位十六进制串，用作记录主键
 */
public final class UUID {
	private final java.util.UUID uuid;

	private UUID(java.util.UUID uuid) {
		this.uuid = uuid;
	}

	public static UUID randomUUID() {
		return new UUID(java.util.UUID.randomUUID());
	}

	public String toSimpleString() {
		// %016x pads each half to 16 hex digits and prints negative longs as their unsigned bit
		// pattern, so the result is always 32 characters.
		return String.format("%016x%016x", uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
	}
}
