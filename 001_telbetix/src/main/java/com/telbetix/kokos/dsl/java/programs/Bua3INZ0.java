/*
 * Implements a callable program with four parameters. It reads two 10-character inputs, fills a
 * 512-byte data structure with the current time, date parts in several layouts and the caller's
 * user name, and returns all four values. params declares the parameter list and the structure
 * layout, and execute returns values in that same order. The fields are per-instance state: the
 * constructor sets the user name once, and execute overwrites the two inputs and the date values
 * on each call. createInzDsFactory then copies the fields into the structure. The remaining string
 * fields start empty and are returned unchanged.
 */
package com.telbetix.kokos.dsl.java.programs;

import com.telbetix.kokos.polyglot.ExecutionContext;
import com.telbetix.kokos.polyglot.rpg.utils.DataStructValueFactory;
import com.telbetix.rpgparser.interpreter.DataStructValue;
import com.telbetix.rpgparser.interpreter.DataStructureType;
import com.telbetix.rpgparser.interpreter.FieldType;
import com.telbetix.rpgparser.interpreter.IntValue;
import com.telbetix.rpgparser.interpreter.NumberType;
import com.telbetix.rpgparser.interpreter.Program;
import com.telbetix.rpgparser.interpreter.ProgramParam;
import com.telbetix.rpgparser.interpreter.StringType;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.SystemInterface;
import com.telbetix.rpgparser.interpreter.Value;
import com.telbetix.rpgparser.parsing.parsetreetoast.RpgType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class Bua3INZ0 implements Program {

    private String inzFu = "";
    private String inzMe = "";
    private String inzCo = "";

    // Init DS variables
    private String inzPart1 = "";
    private String inzPart2 = "";
    /**
     * setDate refills these numeric fields on every execute. They are held as int, so leading
     * zeros are dropped, e.g. a time of 09:05:07 is stored as 90507.
     */
    private int uTime = 0;
    private int uYear = 0;
    private int uYearFull = 0;
    private int uMonth = 0;
    private int uDay = 0;
    private int uDamg = 0;
    private int uDsmg = 0;
    private int uDgma = 0;
    private int uDeua = 0;
    private int uDgms = 0;
    private int uDeus = 0;
    private String inzJt = "";
    private String inzJs = "";
    private String inzSj = "";
    private String inzSu = "";
    private String inzSn = "";
    private String inzMu = "";
    private String inzUa = "";
    private String inzDb = "";

    /**
     * Captures the user name once per instance; with no user in the context, £INZUA stays empty.
     */
    public Bua3INZ0(ExecutionContext context) {
        if (context.getUser() != null) {
            inzUa = context.getUser().getUsername();
        }
    }

    @Override
    public List<Value> execute(SystemInterface systemInterface, LinkedHashMap<String, Value> parms) {
        // Both inputs must be present in parms, because a missing key makes get return null and
        // the chained call then fails.
        inzFu = parms.get("£INZFU").asString().getValue();
        inzMe = parms.get("£INZME").asString().getValue();
        // setDate must run before the structure is built, because createInzDsFactory reads the
        // fields it sets.
        setDate();

        DataStructValue dataStructValue = createInzDsFactory().getDataStructValue();

        // The order matches params(): £INZFU, £INZME, £INZDS, £INZCO.
        ArrayList<Value> arrayListResponse = new ArrayList<Value>();
        arrayListResponse.add(new StringValue(inzFu, false));
        arrayListResponse.add(new StringValue(inzMe, false));
        arrayListResponse.add(dataStructValue);
        arrayListResponse.add(new StringValue(inzCo, false));

        return arrayListResponse;
    }

    @Override
    public List<ProgramParam> params() {
        // The subfield order and sizes here must agree with the positions used in
        // createInzDsFactory. The sizes add up to 308 of the structure's 512 bytes.
        List<FieldType> fieldTypes = new ArrayList<>();

        FieldType fieldInzPart1 = new FieldType("£INZ£1", new StringType(100, false));
        FieldType fieldInzPart2 = new FieldType("£INZ£2", new StringType(100, false));
        FieldType fieldUTime = new FieldType("£UTIME", new NumberType(6, 0, RpgType.ZONED));
        FieldType fieldUYear = new FieldType("UYEAR£", new NumberType(2, 0, RpgType.ZONED));
        FieldType fieldUYearFull = new FieldType("UYEAS£", new NumberType(4, 0, RpgType.ZONED));
        FieldType fieldUMonth = new FieldType("UMONT£", new NumberType(2, 0, RpgType.ZONED));
        FieldType fieldUDay = new FieldType("UDAY£", new NumberType(2, 0, RpgType.ZONED));
        FieldType fieldUDamg = new FieldType("£UDAMG", new NumberType(6, 0, RpgType.ZONED));
        FieldType fieldUDsmg = new FieldType("£UDSMG", new NumberType(8, 0, RpgType.ZONED));
        FieldType fieldUDgma = new FieldType("£UDGMA", new NumberType(6, 0, RpgType.ZONED));
        FieldType fieldUDeua = new FieldType("£UDEUA", new NumberType(6, 0, RpgType.ZONED));
        FieldType fieldUDgms = new FieldType("£UDGMS", new NumberType(8, 0, RpgType.ZONED));
        FieldType fieldUDeus = new FieldType("£UDEUS", new NumberType(8, 0, RpgType.ZONED));
        FieldType fieldInzJt = new FieldType("£INZJT", new StringType(1, false));
        FieldType fieldInzJs = new FieldType("£INZJS", new StringType(1, false));
        FieldType fieldInzSj = new FieldType("£INZSJ", new StringType(10, false));
        FieldType fieldInzSu = new FieldType("£INZSU", new StringType(10, false));
        FieldType fieldInzSn = new FieldType("£INZSN", new StringType(6, false));
        FieldType fieldInzMu = new FieldType("£INZMU", new StringType(11, false));
        FieldType fieldInzUa = new FieldType("£INZUA", new StringType(10, false));
        FieldType fieldInzDb = new FieldType("£INZDB", new StringType(1, false));

        fieldTypes.add(fieldInzPart1);
        fieldTypes.add(fieldInzPart2);
        fieldTypes.add(fieldUTime);
        fieldTypes.add(fieldUYear);
        fieldTypes.add(fieldUYearFull);
        fieldTypes.add(fieldUMonth);
        fieldTypes.add(fieldUDay);
        fieldTypes.add(fieldUDamg);
        fieldTypes.add(fieldUDsmg);
        fieldTypes.add(fieldUDgma);
        fieldTypes.add(fieldUDeua);
        fieldTypes.add(fieldUDgms);
        fieldTypes.add(fieldUDeus);
        fieldTypes.add(fieldInzJt);
        fieldTypes.add(fieldInzJs);
        fieldTypes.add(fieldInzSj);
        fieldTypes.add(fieldInzSu);
        fieldTypes.add(fieldInzSn);
        fieldTypes.add(fieldInzMu);
        fieldTypes.add(fieldInzUa);
        fieldTypes.add(fieldInzDb);

        // An anonymous ArrayList subclass filled in an instance initializer; the serialVersionUID
        // belongs to that subclass because ArrayList is Serializable.
        return new ArrayList<ProgramParam>() {
            private static final long serialVersionUID = 1L;

            {
                add(new ProgramParam("£INZFU", new StringType(10, false)));
                add(new ProgramParam("£INZME", new StringType(10, false)));
                add(new ProgramParam("£INZDS", new DataStructureType(fieldTypes, 512)));
                add(new ProgramParam("£INZCO", new StringType(10, false)));
            }
        };
    }

    private void setDate() {
        Date date = new Date();
        // The pattern fixes character positions that the substrings below rely on: year 0-3, month
        // 5-6, day 8-9, hour 11-12, minute 14-15 and second 17-18. The zone suffix is never read,
        // and the formatter uses the JVM default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
        String d = sdf.format(date);
        // AA is the last two digits of the four-digit year.
        String AA = d.substring(2, 4);
        String AAAA = d.substring(0, 4);
        String MM = d.substring(5, 7);
        String DD = d.substring(8, 10);
        String HH = d.substring(11, 13);
        String mm = d.substring(14, 16);
        String SS = d.substring(17, 19);

        // The concatenated digits are parsed as one number, giving hour, minute and second as
        // HHmmss, at most six digits.
        uTime = Integer.parseInt(HH + mm + SS);
        uYear = Integer.parseInt(AA);
        uYearFull = Integer.parseInt(AAAA);
        uMonth = Integer.parseInt(MM);
        uDay = Integer.parseInt(DD);
        // Year first: a two-digit year, month and day make at most six digits here, and the next
        // line builds the same layout with the four-digit year, giving eight digits.
        uDamg = Integer.parseInt(AA + MM + DD);
        uDsmg = Integer.parseInt(AAAA + MM + DD);
        // Day-first layouts are each written to two fields: £UDGMA and £UDEUA get the same
        // six-digit value, and £UDGMS and £UDEUS get the same eight-digit value.
        uDgma = Integer.parseInt(DD + MM + AA);
        uDeua = Integer.parseInt(DD + MM + AA);
        uDgms = Integer.parseInt(DD + MM + AAAA);
        uDeus = Integer.parseInt(DD + MM + AAAA);
    }

    private DataStructValueFactory createInzDsFactory() {
        // For each field, the two positions differ by its declared length, and each field starts
        // where the previous one ends, running from 0 up to 308.
        DataStructValueFactory dataStructFactory = DataStructValueFactory.createFactory(512);

        dataStructFactory.addField("£INZ£1", new StringType(100, false), new StringValue(inzPart1, false), 0, 100);
        dataStructFactory.addField("£INZ£2", new StringType(100, false), new StringValue(inzPart2, false), 100, 200);
        // Numeric subfields are filled with IntValue built from the int fields that setDate
        // computed.
        dataStructFactory.addField("£UTIME", new NumberType(6, 0, RpgType.ZONED),
                new IntValue(uTime),
                200, 206);
        dataStructFactory.addField("UYEAR£", new NumberType(2, 0, RpgType.ZONED),
                new IntValue(uYear), 206,
                208);
        dataStructFactory.addField("UYEAS£", new NumberType(4, 0, RpgType.ZONED),
                new IntValue(uYearFull),
                208, 212);
        dataStructFactory.addField("UMONT£", new NumberType(2, 0, RpgType.ZONED),
                new IntValue(uMonth),
                212, 214);
        dataStructFactory.addField("UDAY£", new NumberType(2, 0, RpgType.ZONED),
                new IntValue(uDay), 214,
                216);
        dataStructFactory.addField("£UDAMG", new NumberType(6, 0, RpgType.ZONED),
                new IntValue(uDamg),
                216, 222);
        dataStructFactory.addField("£UDSMG", new NumberType(8, 0, RpgType.ZONED),
                new IntValue(uDsmg),
                222, 230);
        dataStructFactory.addField("£UDGMA", new NumberType(6, 0, RpgType.ZONED),
                new IntValue(uDgma),
                230, 236);
        dataStructFactory.addField("£UDEUA", new NumberType(6, 0, RpgType.ZONED),
                new IntValue(uDeua),
                236, 242);
        dataStructFactory.addField("£UDGMS", new NumberType(8, 0, RpgType.ZONED),
                new IntValue(uDgms),
                242, 250);
        dataStructFactory.addField("£UDEUS", new NumberType(8, 0, RpgType.ZONED),
                new IntValue(uDeus),
                250, 258);
        dataStructFactory.addField("£INZJT", new StringType(1, false), new StringValue(inzJt, false), 258, 259);
        dataStructFactory.addField("£INZJS", new StringType(1, false), new StringValue(inzJs, false), 259, 260);
        dataStructFactory.addField("£INZSJ", new StringType(10, false), new StringValue(inzSj, false), 260, 270);
        dataStructFactory.addField("£INZSU", new StringType(10, false), new StringValue(inzSu, false), 270, 280);
        dataStructFactory.addField("£INZSN", new StringType(6, false), new StringValue(inzSn, false), 280, 286);
        dataStructFactory.addField("£INZMU", new StringType(11, false), new StringValue(inzMu, false), 286, 297);
        // The user name captured in the constructor goes here, in a subfield declared as 10
        // characters.
        dataStructFactory.addField("£INZUA", new StringType(10, false), new StringValue(inzUa, false), 297, 307);
        dataStructFactory.addField("£INZDB", new StringType(1, false), new StringValue(inzDb, false), 307, 308);

        return dataStructFactory;
    }
}
