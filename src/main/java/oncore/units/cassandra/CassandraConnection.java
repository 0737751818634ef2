/*
 * Holds the driver Cluster that the cluster unit hands to downstream units.
 */
package oncore.units.cassandra;

import com.datastax.driver.core.Cluster;

public class CassandraConnection {
   public Cluster cluster;
}
