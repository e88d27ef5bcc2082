package com.telbetix.kokos.polyglot.converter;

import com.google.gson.Gson;
import com.telbetix.kokos.exception.KokosException;
import com.telbetix.kokos.model.Fun;
import com.telbetix.kokos.polyglot.utils.ServiceResponseUtils;
import com.telbetix.kokos.polyglot.utils.ExbNormalizer;
import com.telbetix.service.dto.TelbetixDataStructureDTO;
import com.telbetix.service.dto.raw.RawDataDTO;
import com.telbetix.service.dto.table.TelbetixTableDTO;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Turns a service's answer into the structure of its component. A JSON answer (as the SPL tables give) is read
 * as that structure. An XML answer (a UiTelbetix document) of an EXB is read as a table: each Griglia/Colonna (Cod,
 * Txt, Lun, IO, Ogg) is a column, and each Righe/Riga is a row whose Fld holds the cells in column order, separated
 * by "|". Any other answer is returned as raw data.
 */
public class DTOConverter {

    /**
     * A service that answered nothing gets the empty answer of its component.
     */
    public TelbetixDataStructureDTO getServiceAnswer(String answer, Fun fun) throws KokosException {
        return answer.isBlank() ? ServiceResponseUtils.defaultResponse(fun) : getDTOInstance(answer, fun.getComponent());
    }

    public TelbetixDataStructureDTO getDTOInstance(String response, String component) throws KokosException {
        String text = response.trim();
        DataStructureTypes type = Arrays.stream(DataStructureTypes.values()).filter(t -> t.name().equals(component)).findFirst().orElse(null);
        if (type != null && text.startsWith("{")) {
            return new Gson().fromJson(text, type.getDtoClass());
        }
        if (type == DataStructureTypes.EXB && text.startsWith("<")) {
            return toTable(ExbNormalizer.normalize(text));
        }
        RawDataDTO raw = new RawDataDTO();
        raw.setData(response);
        return raw;
    }

    private TelbetixTableDTO toTable(String xml) throws KokosException {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new KokosException("Invalid EXB answer: " + xml, e);
        }
        List<Map<String, Object>> columns = new ArrayList<>();
        NodeList colonne = document.getElementsByTagName("Colonna");
        for (int i = 0; i < colonne.getLength(); i++) {
            Element colonna = (Element) colonne.item(i);
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("code", colonna.getAttribute("Cod"));
            column.put("txt", colonna.getAttribute("Txt"));
            column.put("lun", colonna.getAttribute("Lun"));
            column.put("io", colonna.getAttribute("IO"));
            column.put("ogg", colonna.getAttribute("Ogg"));
            columns.add(column);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        NodeList righe = document.getElementsByTagName("Riga");
        for (int i = 0; i < righe.getLength(); i++) {
            String[] cells = ((Element) righe.item(i)).getAttribute("Fld").split("\\|", -1);
            Map<String, Object> fields = new LinkedHashMap<>();
            for (int c = 0; c < columns.size() && c < cells.length; c++) {
                String code = (String) columns.get(c).get("code");
                Map<String, Object> telbetixObject = new LinkedHashMap<>();
                telbetixObject.put("tipo", columns.get(c).get("ogg"));
                telbetixObject.put("parametro", "");
                telbetixObject.put("codice", cells[c]);
                fields.put(code, Map.of("name", code, "telbetixObject", telbetixObject));
            }
            rows.add(Map.of("fields", fields));
        }
        TelbetixTableDTO table = new TelbetixTableDTO();
        table.setColumns(columns);
        table.setRows(rows);
        return table;
    }
}
