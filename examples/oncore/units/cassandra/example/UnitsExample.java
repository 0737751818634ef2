/*
 * Example: does the workflow host's part for the three Cassandra units, and no more, through the
 * host stand-in in stubs/. It sets the units' inputs from its command line, runs each once and
 * prints their output ports.
 *    UnitsExample NODE PORT [KEYSPACE [TABLE [RECORD_ID]]]
 */
package oncore.units.cassandra.example;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.ObjectPort;

import javax.swing.SwingUtilities;

import oncore.units.cassandra.CassandraClusterUnit;
import oncore.units.cassandra.CassandraKeyspaceUnit;
import oncore.units.cassandra.CassandraTableUnit;

public class UnitsExample {

   public static void main(String[] _args) throws Exception {
      if (_args.length < 2) {
         System.err.println("usage: UnitsExample NODE PORT [KEYSPACE [TABLE [RECORD_ID]]]");
         System.exit(2);
      }
      CassandraClusterUnit cluster = new CassandraClusterUnit();
      CassandraKeyspaceUnit keyspace = new CassandraKeyspaceUnit();
      CassandraTableUnit table = new CassandraTableUnit();
      UnitPlugin[] units = { cluster, keyspace, table };
      for (UnitPlugin unit : units) {
         unit.setup();
      }
      Port<?> connection = cluster.getOutput("Cassandra Connection");
      connection.connect(keyspace.getInput("Cassandra Connection"));
      connection.connect(table.getInput("Cassandra Connection"));

      cluster.inputNodeAddress.set(_args[0]);
      cluster.inputPort.set(Integer.parseInt(_args[1]));
      keyspace.inputKeyspace.set(argument(_args, 2));
      table.inputKeyspace.set(argument(_args, 2));
      table.inputTable.set(argument(_args, 3));

      Workflow workflow = new Workflow();
      execute(cluster, workflow);
      // The Cluster unit adds its keyspace ports on the Swing event thread.
      SwingUtilities.invokeAndWait(() -> { });
      // Setting up the table sets Record ID to 1, so it is set once the table is set up.
      if (_args.length > 4) {
         table.inputRecordID.set(_args[4]);
      }
      execute(keyspace, workflow);
      execute(table, workflow);

      for (UnitPlugin unit : units) {
         System.out.println(unit.getClass().getSimpleName());
         for (Port<?> port : unit.getOutputs()) {
            if (!(port instanceof ObjectPort)) {
               System.out.println("   " + port.getName() + ": " + port.getStringValue());
            }
         }
         if (unit.getError() != null) {
            System.out.println("   error: " + unit.getError());
         }
      }
      System.exit(0);
   }

   private static String argument(String[] _args, int _index) {
      return _args.length > _index ? _args[_index] : "";
   }

   /** Like the host, reports a unit that fails instead of stopping. */
   private static void execute(UnitPlugin _unit, Workflow _workflow) {
      try {
         _unit.execute(_workflow);
      } catch (RuntimeException e) {
         _unit.error(e.toString());
      }
   }
}
