package assist.taxiguardian.android;

/**
 * A zone of the city; MainActivity keeps a list of them.
 */
public class Zones {
}
