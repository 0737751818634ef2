/*
 * Reads one row of a Cassandra table into string outputs, one per column, looking it up by the
 * record ID input against the table's first column. A change to the connection or table input runs
 * setup. Setup registers two string codecs on the cluster, then setupTable opens a session on the
 * keyspace, stores the row count and rebuilds the column ports. execute then uses that session and
 * those ports to fetch the chosen row, so it depends on setup having run. Errors from any step go
 * to the error output and leave the count at zero or the fields blank.
 */
package oncore.units.cassandra;

import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.ColumnMetadata;
import com.datastax.driver.core.DataType;
import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.Metadata;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.TableMetadata;
import com.datastax.driver.core.TypeCodec;
import com.datastax.driver.extras.codecs.MappingCodec;
import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitObserver;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.ObjectPort;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.util.UUID;
import java.util.Vector;

@UnitPluginImpl(name = "Cassandra Table", uid = -1163662369206700619L, version = "1.0")

public class CassandraTableUnit extends UnitPlugin {

   protected static final long serialVersionUID = -1163662369206700619L;
   /**
    * Built in setupPorts through the cluster unit's shared factory, so it matches that unit's
    * output port.
    */
   private ObjectPort<CassandraConnection> inputConnection;
   
   @StringPortParam(isInput = true, name = "Keyspace", uid = "keys")
   public StringPort inputKeyspace;

   @StringPortParam(isInput = true, name = "Table", uid = "tabl")
   public StringPort inputTable;

   @StringPortParam(isInput = true, name = "Record ID", uid = "rcid")
   public StringPort inputRecordID;

   @StringPortParam(isOutput = true, name = "Error Message", uid = "emsg")
   public StringPort outputError;

   @IntegerPortParam(isOutput = true, name = "Number of Records", uid = "nrec")
   public IntegerPort outputNumRecords;

   @StringPortParam(isOutput = true, name = "Record ID", uid = "reid")
   public StringPort outputRecordID;
   
   /**
    * These codecs let uuid and double columns be read with getString.
    */
   public class UuidAsStringCodec extends MappingCodec<String, UUID> {

      /**
       * The CQL side stays uuid while the Java side is String; a malformed string makes
       * UUID.fromString throw when a value is bound.
       */
      public UuidAsStringCodec() {
          super(TypeCodec.uuid(), String.class);
      }

      @Override
      protected String deserialize(UUID value) {
          if (value == null) {
              return null;
          }
          return value.toString();
      }

      @Override
      protected UUID serialize(String value) {
          if (value == null) {
              return null;
          }
          return UUID.fromString(value);
      }
   }   

   public class DoubleAsStringCodec extends MappingCodec<String, Double> {

      /**
       * The same mapping for double columns: for example, 2.5 reads as "2.5", and a non-numeric
       * string makes parseDouble throw.
       */
      public DoubleAsStringCodec() {
         super(TypeCodec.cdouble(), String.class);
      }

      @Override
      protected String deserialize(Double value) {
         if (value == null) {
             return null;
         }
         return value.toString();
      }

      @Override
      protected Double serialize(String value) {
         if (value == null) {
            return null;
         }
         return Double.parseDouble(value);
      }
   }   

   /**
    * One port per column, in metadata order; the first port's name is the key column that
    * selectRecord matches on.
    */
   private Vector<Port<?>> outputFields = null;

   /**
    * Session bound to the current keyspace; setupTable opens it, and both the count and the record
    * queries use it.
    */
   private Session session;

   @Override
   public UnitCategory[] getCategories() {
      return new UnitCategory[] {
         UnitCategory.DATABASE
      };
   }

   @Override
   public void setupPorts() {
      addInput(inputConnection = CassandraClusterUnit.createDbConnectionPort(this));
      // Both listeners rerun setup. A keyspace change alone does not, so it takes effect only with
      // the next connection or table change.
      setValueChangeListener(inputConnection, _var -> establishConnection());
      setValueChangeListener(inputTable, _var -> setupTable());
   }

   @Override
   public void execute(Workflow _workflow) {
      // Uses whatever record ID is currently set; after a successful setup, that is "1".
      selectCurrentRecord(inputRecordID.get());
      setDefaultOutputTrigger();
   }

   /**
    * Requires outputFields to be non-null; the vector is kept and refilled.
    */
   private void clearPublishedPorts() {
      for (Port<?> port : outputFields) {
         this.removeOutput(port);
      }
      outputFields.clear();
      this.broadcastChange(UnitObserver.ChangeType.PORTS_REBUILT, 0);
   }
   
   private CassandraConnection getConnection() {
      return inputConnection.getValue();
   }

   /**
    * Checks the name against cluster metadata before it goes into a query, then quotes it: for
    * example, table Orders becomes "Orders" and keeps its case. An unknown keyspace or table
    * throws, and callers catch and report it.
    */
   private String quotedTableName(CassandraConnection _connection, String _table) {
      KeyspaceMetadata ksmd = _connection.cluster.getMetadata().getKeyspace(inputKeyspace.get());
      TableMetadata tmd = ksmd != null ? ksmd.getTable(_table) : null;
      if (tmd == null) {
         throw new IllegalArgumentException("unknown table " + _table);
      }
      return Metadata.quote(tmd.getName());
   }

   private void establishConnection() {
      CassandraConnection dbc = getConnection();
      // When the connection is lost, this resets the record ID, zeroes the count and drops the
      // field ports.
      if (dbc == null) {
         inputRecordID.reset();
         outputNumRecords.set(0);
         if (outputFields != null) {
            clearPublishedPorts();
         }
         return;
      }

      // Registered on each new connection, before setupTable, so uuid and double values can be
      // handled as strings.
      dbc.cluster.getConfiguration().getCodecRegistry().register(new UuidAsStringCodec());
      dbc.cluster.getConfiguration().getCodecRegistry().register(new DoubleAsStringCodec());

      setupTable();
   }
   
   private void setupTable() {
	  
	  CassandraConnection dbc = getConnection();
      if (dbc == null || dbc.cluster == null) {
         outputNumRecords.set(0);
         return;       
      }
            
      if (inputKeyspace.isEmpty() || inputTable.isEmpty()) {
          outputNumRecords.set(0);
          return;
      }

      // Any previous session is closed first, because the keyspace may have changed.
      if (session != null) {
         session.close();
         session = null;
      }
      try {
         session = dbc.cluster.connect(inputKeyspace.get());
      } catch (Exception e) {
         // Without a session, neither the count nor the ports are rebuilt.
         outputNumRecords.set(0);
         outputError.set(e.getMessage());
         return;
      }

      // The count comes first, then the ports; both need the session just opened.
      updateNumRecords(dbc);
         
      if (updateOutputPorts(dbc)) {
         // Primes the record ID with "1", but only when field ports exist.
         inputRecordID.set("1");      
      }   
   }
   
   private void selectCurrentRecord(String _index) {
      CassandraConnection dbc = getConnection();
      if (dbc == null || dbc.cluster == null) {
         outputNumRecords.set(0);
         return;       
      }
	      
      selectRecord(dbc, _index);
   }
   
   /**
    * Returns true when the count was stored; an empty keyspace or table name gives 0.
    */
   private boolean updateNumRecords(CassandraConnection _connection) {
      if (inputKeyspace == null || inputKeyspace.isEmpty()) {
         outputNumRecords.set(0);
         return false;
      }
      String tableName = inputTable.get();
      if (tableName == null || tableName.isEmpty()) {
         outputNumRecords.set(0);
         return false;
      }

      try {
         String query = "SELECT COUNT(*) FROM " + quotedTableName(_connection, tableName);
         ResultSet result = session.execute(query);
         // COUNT(*) yields a single row holding the count
         Row countRow = result.one();
         // The long count is narrowed to int for the integer port; no row gives 0.
         outputNumRecords.set(countRow != null ? (int) countRow.getLong(0) : 0);
         outputError.set("");

         return true;
      } catch(Exception e) {
         outputNumRecords.set(0);
         outputError.set(e.getMessage());
         return false;
      }
   }
   
   private boolean updateOutputPorts(CassandraConnection _connection) {
      String tableName = inputTable.getStringValue();
      // Reset before anything else, so an old record ID never carries over to a different table.
      inputRecordID.reset();
      
      // if no table or keyspace is given remove the field ports
      if ((tableName == null || tableName.isEmpty()) || (inputKeyspace == null || inputKeyspace.isEmpty())) {
         outputNumRecords.set(0);
         if (outputFields != null) {
            clearPublishedPorts();
         }
         return false;
      }
         
      // Old ports are removed before the lookup, so a failure below publishes none.
      if (outputFields != null) {
         clearPublishedPorts();
      } else {
         outputFields = new Vector<Port<?>>();
      }
      try {
         Metadata metadata = _connection.cluster.getMetadata();
         KeyspaceMetadata ksmd = metadata.getKeyspace(inputKeyspace.get());
         // An unknown keyspace or table gives null metadata; the resulting exception is reported
         // and no ports are added.
         TableMetadata tmd = ksmd.getTable(inputTable.get());
         for (ColumnMetadata cmd : tmd.getColumns()) {
            // Ports start empty, each named after its column with the name's hash as its uid;
            // selectRecord fills them.
            StringPort new_output = new StringPort(this, cmd.getName(), cmd.getName().hashCode());
            outputFields.add(new_output);
         }
         this.addOutputPortVector(outputFields);
      }  catch(Exception e) {
         outputError.set(e.getMessage());
         return false;
      }                          
      return true;
   }
   
   private void selectRecord(CassandraConnection _connection, String _index) {
      String table_name = inputTable.get();
      // The first column in metadata order is used as the record key. Without a successful
      // updateOutputPorts there are no field ports, and the error that setup left stays.
      if (outputFields == null || outputFields.isEmpty()) {
         return;
      }
      String id_field = outputFields.get(0).getName();

      // The requested ID is echoed to the output even when no row matches.
      outputRecordID.set(_index);

      try {
         // Prepared on each call from the checked, quoted table name and the quoted key column.
         PreparedStatement statement = session.prepare("select * from " + quotedTableName(_connection, table_name) + " WHERE " + Metadata.quote(id_field) + "=?;");
         // The key's CQL type comes from the statement's single bind marker, and the codec for
         // that type turns the ID string into a value. For an int key column id, "1" parses to 1
         // and the query matches id = 1.
         DataType id_type = statement.getVariables().getType(0);
         TypeCodec<Object> id_codec = _connection.cluster.getConfiguration().getCodecRegistry().codecFor(id_type);
         BoundStatement bound = statement.bind().set(0, id_codec.parse(_index), id_codec);
         ResultSet rs = session.execute(bound);
         Row row = rs.one();
         if (row != null) {
            for (Port<?> field_port : outputFields) {
               // Each port reads the column of the same name from the row.
               Object field_content = row.getObject(field_port.getName());
               
               // Null cells are shown as empty strings.
               if (field_content == null) {
                  field_content = "";
               }
               field_port.setStringValue(field_content.toString());
            }
            outputError.set("");
         } else {
            // When no row matches, the unit sets an error message and blanks the fields instead of
            // keeping the previous record.
            outputError.setStringValue("invalid record ID");
            for (Port<?> field_port : outputFields) {
               field_port.setStringValue("");
            }            
         }
      } catch (Exception e) {
         // Any query or parse failure also blanks every field.
         outputError.setStringValue(e.getMessage());
         for (Port<?> field_port : outputFields) {
            field_port.setStringValue("");
         }         
      }
   }
}
