/*
 * Lists the tables of one keyspace as string outputs, using the connection published by the
 * cluster unit. Each execute rebuilds the table ports from cluster metadata, and fires the trigger
 * only when that rebuild succeeded. The input's change listener clears the ports when the
 * connection is removed. The table port list is created on first use and reused afterwards, and
 * every path checks it for null before clearing.
 */
package oncore.units.cassandra;

import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.Metadata;
import com.datastax.driver.core.TableMetadata;
import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitObserver;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.ObjectPort;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.util.Vector;

@UnitPluginImpl(name = "Cassandra Keyspace", version = "1.0", uid = -2586852693949944347L)

public class CassandraKeyspaceUnit extends UnitPlugin {

   protected static final long serialVersionUID = -2586852693949944347L;
   
   ObjectPort<CassandraConnection> inputConnection;
   
   @StringPortParam(isInput = true, name = "Keyspace", uid = "keys")
   public StringPort inputKeyspace;

   @StringPortParam(isOutput = true, name = "Error Message", uid = "emsg")
   public StringPort outputError;

   /**
    * Null until the first run with a keyspace name; after that, the same vector is cleared and
    * refilled.
    */
   Vector<Port<?>> outputTables = null;

   @Override
   public UnitCategory[] getCategories() {
      return new UnitCategory[] {
         UnitCategory.DATABASE
      };
   }

   @Override
   public void setupPorts() {
	    addInput(inputConnection = CassandraClusterUnit.createDbConnectionPort(this));
        // Only a vanished connection is handled here; a new connection is picked up by the next
        // execute.
        this.setValueChangeListener(inputConnection, _port -> establishConnection()); 
  }

   @Override
   public void execute(Workflow _workflow) {
        CassandraConnection dbc = inputConnection.getValue();
        // Without a cluster, the unit reports an error and neither rebuilds ports nor fires the
        // trigger.
        if (dbc == null || dbc.cluster == null) {
           this.error("no database connection");
           return;
        } 
        boolean do_trigger = updateOutputPorts(dbc);
        if (do_trigger) {
           setDefaultOutputTrigger();
        }   
   }

   /**
    * Requires outputTables to be non-null; the vector itself is kept so it can be refilled.
    */
   private void clearPublishedPorts() {
      for (Port<?> port : outputTables) {
         this.removeOutput(port);
      }
      outputTables.clear();
      this.broadcastChange(UnitObserver.ChangeType.PORTS_REBUILT, 0);
   }
   
   private void establishConnection() {
	   CassandraConnection dbc = inputConnection.getValue();
	   if (dbc == null && outputTables != null) {
          clearPublishedPorts();
      }
   }
   
   /**
    * Returns true only when the table ports were rebuilt. Example: keyspace "shop" with tables
    * orders and users yields two ports, named orders and users, each holding its own name.
    */
   private boolean updateOutputPorts(CassandraConnection _connection) {
       String keyspaceName = inputKeyspace.getStringValue();
       // if no keyspace is given remove the table ports
       if (keyspaceName.isEmpty()) {
          if (outputTables != null) {
             clearPublishedPorts();
          } 
          return false;
       }        
       // Old ports are always removed first, so a failed lookup below leaves no stale tables
       // behind.
       if (outputTables != null) {
          clearPublishedPorts();
       } else {
          outputTables = new Vector<Port<?>>();
       }
       try {
          Metadata metadata = _connection.cluster.getMetadata();
          // An unknown keyspace gives null metadata; the exception from the loop then lands in the
          // catch and is reported through outputError, with no table ports added.
          KeyspaceMetadata ksmd = metadata.getKeyspace(inputKeyspace.get());
          for (TableMetadata tmd : ksmd.getTables()) {
             final StringPort new_output = new StringPort(this, tmd.getName(), tmd.getName().hashCode());
             new_output.set(tmd.getName());
             new_output.setNoReset(true);
             outputTables.add(new_output);
          }
          // Ports are added once, as a batch, after all tables have been read.
          this.addOutputPortVector(outputTables);
          outputError.set("");
       } catch(Exception e) {
	      Logging.logException(e);
          outputError.set(e.getMessage());
          return false;
       }
       return true;       
   }
   
}
