/*
 * Opens a Cassandra cluster connection from the node address, port and optional credential inputs.
 * It publishes that connection on an output, together with one string output per keyspace. Input
 * changes only set a flag; execute then closes any previous cluster and opens a new one, so a
 * reconnect happens once per change and not on every run. closeCluster and openCluster share the
 * single CassandraConnection holder, the keyspace port list and the error output. On failure, both
 * return the unit to the disabled-connection state, and keyspace ports are added later on the
 * Swing event thread.
 */
package oncore.units.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.Metadata;
import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitObserver;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.VariableType;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.ObjectPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.util.Vector;

import javax.swing.SwingUtilities;

@UnitDoc(
   doc = "Establishes a connection to a Cassandra cluster node."
)
@UnitPluginImpl(name = "Cassandra Cluster", uid = -2938281916656601593L, version = "1.0")


public class CassandraClusterUnit extends UnitPlugin {

   /**
    * Same value as the uid in the plugin annotation.
    */
   protected static final long serialVersionUID = -2938281916656601593L;
   
   /**
    * By default the unit connects to port 9042 on the local host; the port input accepts values
    * from 1024 upward.
    */
   @StringPortParam(isInput = true, name = "Node Address", uid = "node", value = "127.0.0.1")
   @PortDoc(doc = "The address of the node to connect to.")
   public StringPort inputNodeAddress;
   
   @IntegerPortParam(isInput = true, name = "Port", uid = "port", minimum = 1024, value = 9042)
   @PortDoc(doc = "The port to use")
   public IntegerPort inputPort;

   @StringPortParam(isInput = true, name = "User", uid = "user")
   @PortDoc(doc = "Username")
   public StringPort inputUserName;
   
   @StringPortParam(isInput = true, name = "Password", uid = "pass", isPassword = true)
   @PortDoc(doc = "Password")
   public StringPort inputUserPass;
   
   /**
    * This port has no annotation, so setupPorts creates it through the shared factory that the
    * keyspace and table units also use for their inputs.
    */
   ObjectPort<CassandraConnection> outputConnection;
   @StringPortParam(isOutput = true, name = "Error Message", uid = "emsg")
   @PortDoc(doc = "Error Message")
   public StringPort outputError;
   /**
    * One holder lasts for the unit's whole life: a reconnect replaces its cluster field rather
    * than the object, and this same holder is what outputConnection carries.
    */
   private final CassandraConnection dbConnection = new CassandraConnection();
   /**
    * Null whenever no keyspace ports are published; openCluster fills it, and closeCluster removes
    * its ports and drops it.
    */
   private Vector<Port<?>> outputKeyspaces = null;
   /**
    * Any input value change sets this flag, and execute clears it after reconnecting, so unchanged
    * inputs leave the open cluster alone.
    */
   private boolean doExecute = false;
   
   /**
    * Port type id built from a four-character code; the factory below gives this type to every
    * connection port in the three units.
    */
   public static final long CASSANDRA_CONNECTION_PORT = VariableType.varTypeFromFourCC("cass");

   /**
    * Every connection port is built here, both the output in this unit and the inputs in the other
    * two, so all carry the same type, label and uid "caco".
    */
   public static final ObjectPort<CassandraConnection> createDbConnectionPort(Unit _unit) {
	   return new ObjectPort<CassandraConnection>(_unit, CASSANDRA_CONNECTION_PORT, "Cassandra Connection", PORT_UID("caco"));
   }   

   @Override
   public UnitCategory[] getCategories() {
      return new UnitCategory[] {
         UnitCategory.DATABASE
      };
   }

   @Override
   public void setupPorts() {
	    addOutput(outputConnection = CassandraClusterUnit.createDbConnectionPort(this));
	    // The port starts disabled; openCluster enables it only after keyspaces are listed, and
	    // closeCluster disables it again.
	    outputConnection.setPortListenTo(true);
	    outputConnection.setDisabled(true);
	    outputConnection.setNoReset(true);
	    inputUserPass.setIsPassword(true);
	    // An input change only marks a reconnect as pending; the actual work happens in execute.
	    setInputValueChangeListener(
	    		_port -> {
	    			doExecute = true;
	    		}
	    );
  }

   @Override
   public void execute(Workflow _workflow) {
	      // Example: if the port is edited from 9042 to 9043, the next execute closes the old
	      // cluster, clears the error and builds a cluster on 9043. Later runs with no edits only
	      // fire the trigger.
	      if(doExecute) {
            closeCluster(false);
            openCluster();
            doExecute=false;
         }

       // The trigger fires on every run, whether or not a reconnect happened or succeeded.
       setDefaultOutputTrigger();
   }

   /**
    * Tears down in a fixed order: cluster, error, keyspace ports, then the connection output. This
    * leaves the unit in the same state that setupPorts creates.
    */
   private void closeCluster(boolean _silent) {

      if(dbConnection != null && dbConnection.cluster != null) {
         // Closing before nulling releases the driver cluster; any code still holding this holder
         // then sees a null cluster.
         dbConnection.cluster.close();
         dbConnection.cluster = null;
      }
      // A failed connection closes silently, keeping its error message.
      if (!_silent) {
         outputError.set("");
      }
      if (outputKeyspaces != null && outputKeyspaces.size() > 0) {
    	  for (Port<?> outputPort : outputKeyspaces) {
            removeOutput(outputPort);
         }
    	  while (outputKeyspaces.size() > 0) {
    		 outputKeyspaces.remove(0);
    	  }
         outputKeyspaces = null;
      
         // The rebuild is announced only when keyspace ports were actually removed, so a close
         // with nothing published sends none.
         broadcastChange(UnitObserver.ChangeType.PORTS_REBUILT, 0);
      }
      // Leaves the connection output empty and disabled, which matches the state right after
      // setupPorts.
      outputConnection.setValue(null);
      outputConnection.setDisabled(true);
   }
   
   /**
    * Always starts from no cluster and an empty error; an empty node address stops here with
    * nothing opened and no error.
    */
   private void openCluster() {
      dbConnection.cluster = null;
      outputError.set("");
      if (inputNodeAddress.isEmpty()) {
         return;
      }
      try {
         Cluster.Builder builder = Cluster.builder().addContactPoint(inputNodeAddress.get()).withPort(inputPort.get());
         if (!inputUserName.isEmpty()) {
            // Credentials are added only when a user name is given; the password is then passed
            // exactly as read, even if it is empty.
            builder.withCredentials(inputUserName.get(), inputUserPass.getStringValue());
         }
         dbConnection.cluster = builder.build();
         // The holder is published before keyspaces are read, while the port is still disabled; a
         // failure below unpublishes it again through closeCluster.
         outputConnection.setValue(dbConnection);
      } catch(Exception e) {
         outputError.set(e.getMessage());
         closeCluster(true);
         return;
      }

      // collect keyspaces
      outputKeyspaces = new Vector<Port<?>>();
	  try {
		  Metadata metadata = dbConnection.cluster.getMetadata();
		  for (KeyspaceMetadata ksmd : metadata.getKeyspaces()) {
		      // Each port is named after its keyspace, holds that name as its value and takes the
		      // name's hash as its uid, so a keyspace keeps the same uid across reconnects.
		      final StringPort new_output = new StringPort(this, ksmd.getName(), ksmd.getName().hashCode());
		      new_output.set(ksmd.getName());
		      new_output.setNoReset(true);
		      outputKeyspaces.add(new_output);
		  }
            
		  // Keyspace ports appear and the connection port is enabled on the Swing event thread,
		  // after openCluster has returned, so the task holds this run's filled list; a later close
		  // empties it and a later open makes a new one.
		  final Vector<Port<?>> keyspaces = outputKeyspaces;
		  SwingUtilities.invokeLater(new Runnable() {
             @Override
             public void run() {
            	 CassandraClusterUnit.this.outputConnection.setDisabled(false);
            	 addOutputPortVector(keyspaces);
             }
         });
      } catch(Exception e) {
         // A metadata failure keeps its message and closes silently, which also drops the keyspace
         // list built so far.
         outputError.set(e.getMessage());
         closeCluster(true);
      }
   }
}
