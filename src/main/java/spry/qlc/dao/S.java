import java.sql.*;
public class S { public static void main(String[] a) throws Exception {
 Connection c=DriverManager.getConnection("jdbc:sqlite:/tmp/scratch/t.db");
 try (Statement s=c.createStatement()) { s.execute("pragma journal_mode=wal"); }
 c.setAutoCommit(false);
 Statement s=c.createStatement();
 s.execute("drop table if exists LotInsertionTableModel"); s.execute("drop table if exists program");
 s.execute("create table if not exists LotInsertionTableModel (\"Use File\" integer, \"Program\" varchar, \"Yield\" real)");
 s.execute("create table program (id integer primary key, name varchar, revision varchar, unique (name,revision))");
 c.commit();
 ResultSet rs=c.getMetaData().getTables(null,null,"lotinsertiontablemodel",null); System.out.println("tables ci: "+rs.next());
 rs=c.getMetaData().getColumns(null,null,"lotinsertiontablemodel",null); while(rs.next()) System.out.println(rs.getString("COLUMN_NAME"));
 PreparedStatement ps=c.prepareStatement("insert into LotInsertionTableModel values (?,?,?)"); ps.setObject(1,Boolean.TRUE); ps.setObject(2,"P"); ps.setObject(3,0.75f); ps.addBatch(); ps.executeBatch();
 rs=s.executeQuery("select * from LotInsertionTableModel li where li.Program='P'"); while(rs.next()) System.out.println(rs.getObject(1).getClass()+" "+rs.getObject(3)+" "+rs.getObject(3).getClass());
 ps=c.prepareStatement("insert into program (name,revision) values (?,?)");
 for (int i=0;i<2;i++) try { ps.setString(1,"n"); ps.setString(2,"r"); ps.addBatch(); ps.executeBatch(); } catch (SQLException e) { System.out.println(e.getClass()+" code "+e.getErrorCode()+" "+e.getMessage()); }
 c.commit();
}}
