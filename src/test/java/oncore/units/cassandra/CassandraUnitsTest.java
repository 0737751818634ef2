/*
 * Checks the Cluster, Keyspace and Table units against a live server. A one-time setup writes
 * known rows, and helpers set units up and wire the Cluster unit's connection output to the other
 * units' inputs. Each test runs the Cluster unit first and drains the Swing event queue so its
 * keyspace ports exist. It then runs the dependent units and checks their output ports, error
 * texts, triggers and observer events.
 */
package oncore.units.cassandra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;
import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.UnitObserver;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.Workflow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the three units as the host joins them, against the Cassandra server that
 * cassandra/server.sh starts on 127.0.0.1:19042.
 */
class CassandraUnitsTest {

   static final int PORT = 19042;
   static final String KEYSPACE = "units_test";
   /**
    * A new UUID each run, so the ref value checked later must come from this run's insert and not
    * from an older row.
    */
   static final UUID REF = UUID.randomUUID();

   @BeforeAll
   static void createData() {
      try (Cluster cluster = Cluster.builder().addContactPoint("127.0.0.1").withPort(PORT).build();
            Session session = cluster.connect()) {
         session.execute("CREATE KEYSPACE IF NOT EXISTS " + KEYSPACE
               + " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
         session.execute("CREATE TABLE IF NOT EXISTS " + KEYSPACE + ".items (id text PRIMARY KEY, ref uuid, price double)");
         session.execute("CREATE TABLE IF NOT EXISTS " + KEYSPACE + ".other (k int PRIMARY KEY, n bigint)");
         // Emptying items on every run keeps it at exactly the two rows inserted below, which the
         // record count of 2 relies on; other needs no truncate because its one insert overwrites
         // key 1.
         session.execute("TRUNCATE " + KEYSPACE + ".items");
         session.execute("INSERT INTO " + KEYSPACE + ".items (id, ref, price) VALUES (?, ?, ?)", "abc", REF, 2.5);
         // This row sets only its key, leaving ref and price null for the null-field test.
         session.execute("INSERT INTO " + KEYSPACE + ".items (id) VALUES (?)", "def");
         // 5000000000 is beyond the int range, so the bigint column shows whether the value is
         // passed on without being cut down.
         session.execute("INSERT INTO " + KEYSPACE + ".other (k, n) VALUES (?, ?)", 1, 5000000000L);
      }
   }

   /**
    * Returns the unit it was given so that construction and setup fit in one expression.
    */
   static <T extends UnitPlugin> T setUp(T _unit) {
      _unit.setup();
      return _unit;
   }

   /** A Cluster unit set to the test server's port, its connection output wired to the given units. */
   static CassandraClusterUnit cluster(UnitPlugin... _units) {
      CassandraClusterUnit cluster = setUp(new CassandraClusterUnit());
      // Only the port is set; the node address keeps the default from setup.
      cluster.inputPort.set(PORT);
      for (UnitPlugin unit : _units) {
         // The wiring must come before the Cluster unit runs: an output's setValue passes the
         // value on to the inputs wired at that moment.
         cluster.outputConnection.connect(unit.getInput("Cassandra Connection"));
      }
      return cluster;
   }

   /** Runs the Cluster unit and waits for the keyspace ports it adds on the Swing event thread. */
   static void execute(CassandraClusterUnit _cluster) throws Exception {
      _cluster.execute(new Workflow());
      // An empty task run with invokeAndWait returns only after the events queued before it have
      // run, so ports added with invokeLater are in place for the assertions.
      SwingUtilities.invokeAndWait(() -> { });
   }

   static Set<String> outputNames(UnitPlugin _unit) {
      Set<String> names = new HashSet<String>();
      for (Port<?> port : _unit.getOutputs()) {
         names.add(port.getName());
      }
      // The set drops duplicate names, so a smaller set than the port list means that some port
      // was added twice, for example a republished keyspace.
      assertEquals(_unit.getOutputs().size(), names.size(), "an output stands twice");
      return names;
   }

   static CassandraTableUnit tableUnit(String _table) {
      CassandraTableUnit table = setUp(new CassandraTableUnit());
      table.inputKeyspace.set(KEYSPACE);
      table.inputTable.set(_table);
      return table;
   }

   @Test
   void clusterConnectsOnTheGivenPortAndPublishesKeyspaces() throws Exception {
      CassandraClusterUnit cluster = cluster();
      execute(cluster);

      assertEquals("", cluster.outputError.get());
      assertNotNull(cluster.outputConnection.getValue().cluster);
      Set<String> names = outputNames(cluster);
      // Only a subset is checked, because the server may hold further keyspaces of its own.
      assertTrue(names.containsAll(Set.of(KEYSPACE, "system", "system_schema", "Cassandra Connection")), names.toString());
      // A keyspace port carries its own name as its value.
      assertEquals(KEYSPACE, cluster.getOutput(KEYSPACE).getStringValue());
      assertTrue(cluster.isOutputTriggered());
   }

   @Test
   void keyspacePublishesOneOutputPerTable() throws Exception {
      CassandraKeyspaceUnit keyspace = setUp(new CassandraKeyspaceUnit());
      keyspace.inputKeyspace.set(KEYSPACE);
      execute(cluster(keyspace));
      keyspace.execute(new Workflow());

      // Exactly the two tables created above, beside the error port.
      assertEquals(Set.of("Error Message", "items", "other"), outputNames(keyspace));
      assertEquals("items", keyspace.getOutput("items").getStringValue());
      assertTrue(keyspace.isOutputTriggered());
   }

   @Test
   void tableCountsRecordsAndReadsOneByIdIntoItsFields() throws Exception {
      CassandraTableUnit table = tableUnit("items");
      execute(cluster(table));

      // The count is already there before table.execute: the connection arriving from the Cluster
      // run is enough for the Table unit to count rows and add one port per column.
      assertEquals(2, table.outputNumRecords.get());
      assertEquals(Set.of("Error Message", "Number of Records", "Record ID", "id", "ref", "price"), outputNames(table));
      // The quotes are part of the value, and the echoed Record ID at the next check keeps them.
      table.inputRecordID.set("'abc'");
      table.execute(new Workflow());

      assertEquals("", table.outputError.get());
      assertEquals("'abc'", table.outputRecordID.get());
      assertEquals("abc", table.getOutput("id").getStringValue());
      assertEquals(REF.toString(), table.getOutput("ref").getStringValue());
      assertEquals("2.5", table.getOutput("price").getStringValue());
      assertTrue(table.isOutputTriggered());
   }

   @Test
   void recordIdWithoutRecordOrWithNullFields() throws Exception {
      CassandraTableUnit table = tableUnit("items");
      execute(cluster(table));

      table.inputRecordID.set("'def'");
      table.execute(new Workflow());
      // A null column shows as an empty string, not as the text null.
      assertEquals("", table.getOutput("ref").getStringValue());
      assertEquals("def", table.getOutput("id").getStringValue());

      // A key with no row gives an error and leaves the column ports empty.
      table.inputRecordID.set("'nothing'");
      table.execute(new Workflow());
      assertEquals("invalid record ID", table.outputError.get());
      assertEquals("", table.getOutput("id").getStringValue());
   }

   @Test
   void tableWithNonTextColumnsReadsTheRecordOfItsIntKey() throws Exception {
      CassandraTableUnit table = tableUnit("other");
      execute(cluster(table));
      // No Record ID is set, so the unit reads the one it got at setup, which here matches the row
      // with k = 1.
      table.execute(new Workflow());

      assertEquals("", table.outputError.get());
      assertEquals("1", table.getOutput("k").getStringValue());
      assertEquals("5000000000", table.getOutput("n").getStringValue());
   }

   @Test
   void tableUnitWithUnknownTableOrKeyspaceReportsAnError() throws Exception {
      CassandraTableUnit table = tableUnit("no_such_table");
      execute(cluster(table));
      table.execute(new Workflow());
      assertFalse(table.outputError.get().isEmpty());

      // No execute follows: setting these inputs alone makes the unit query again through its
      // input listener, and the new error names the missing keyspace.
      table.inputKeyspace.set("no_such_keyspace");
      table.inputTable.set("items");
      assertTrue(table.outputError.get().contains("no_such_keyspace"), table.outputError.get());
      assertEquals(0, table.outputNumRecords.get());
   }

   @Test
   void nodeThatDoesNotAnswerLeavesAnErrorAndNoConnection() throws Exception {
      CassandraClusterUnit cluster = cluster();
      // One above the test port, where no server is expected to answer.
      cluster.inputPort.set(PORT + 1);
      execute(cluster);

      assertFalse(cluster.outputError.get().isEmpty());
      assertNull(cluster.outputConnection.getValue());
      assertFalse(outputNames(cluster).contains(KEYSPACE));
   }

   @Test
   void keyspaceUnitWithoutConnectionOrWithUnknownKeyspaceFiresNoTrigger() throws Exception {
      CassandraKeyspaceUnit unconnected = setUp(new CassandraKeyspaceUnit());
      unconnected.inputKeyspace.set(KEYSPACE);
      // This unit is never wired to a Cluster unit, so its connection input stays empty; the
      // failure goes to getError, not to the error port.
      unconnected.execute(new Workflow());
      assertEquals("no database connection", unconnected.getError());
      assertFalse(unconnected.isOutputTriggered());

      CassandraKeyspaceUnit unknown = setUp(new CassandraKeyspaceUnit());
      unknown.inputKeyspace.set("no_such_keyspace");
      execute(cluster(unknown));
      unknown.execute(new Workflow());
      assertFalse(unknown.outputError.get().isEmpty());
      // An unknown keyspace publishes no table ports.
      assertEquals(Set.of("Error Message"), outputNames(unknown));
      assertFalse(unknown.isOutputTriggered());
   }

   @Test
   void droppedConnectionRemovesThePublishedPorts() throws Exception {
      CassandraKeyspaceUnit keyspace = setUp(new CassandraKeyspaceUnit());
      keyspace.inputKeyspace.set(KEYSPACE);
      CassandraTableUnit table = tableUnit("items");
      CassandraClusterUnit cluster = cluster(keyspace, table);
      execute(cluster);
      keyspace.execute(new Workflow());
      // The observers are added only after the first run, so they count just the changes that
      // dropping the connection causes.
      List<UnitObserver.ChangeType> changes = new ArrayList<UnitObserver.ChangeType>();
      for (UnitPlugin unit : List.of(cluster, keyspace, table)) {
         unit.addObserver((_unit, _type, _value) -> changes.add(_type));
      }

      // An empty node address drops the connection without an error, as the checks below show.
      cluster.inputNodeAddress.set("");
      execute(cluster);

      assertNull(cluster.outputConnection.getValue());
      assertEquals("", cluster.outputError.get());
      assertEquals(Set.of("Cassandra Connection", "Error Message"), outputNames(cluster));
      assertEquals(Set.of("Error Message"), outputNames(keyspace));
      assertEquals(Set.of("Error Message", "Number of Records", "Record ID"), outputNames(table));
      assertEquals(0, table.outputNumRecords.get());
      // The three units report three changes in all.
      assertEquals(3, changes.size());
   }
}
