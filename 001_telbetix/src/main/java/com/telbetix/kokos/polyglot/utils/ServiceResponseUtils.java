/*
 * Maps the fun's component name onto DataStructureTypes. Four types get an empty DTO from
 * TelbetixDataStructureUtils. Any other type, or a name that is not a constant, gets raw
 * UiTelbetix XML naming the fun.
 */
package com.telbetix.kokos.polyglot.utils;

import com.telbetix.kokos.model.Fun;
import com.telbetix.kokos.polyglot.converter.DataStructureTypes;
import com.telbetix.service.dto.TelbetixDataStructureDTO;
import com.telbetix.service.dto.raw.RawDataDTO;

/** Builds an empty response matching the component of the fun
 * */
public class ServiceResponseUtils {

    public static TelbetixDataStructureDTO defaultResponse(Fun fun) {
        try {
            // valueOf matches names exactly and case-sensitively; an unknown name throws
            // IllegalArgumentException, which is caught below.
            DataStructureTypes type = DataStructureTypes.valueOf(fun.getComponent());
            RawDataDTO rawData;
            switch (type) {
                case EXB:
                    return TelbetixDataStructureUtils.createEmptyTelbetixTable();
                case FBK:
                    return TelbetixDataStructureUtils.createEmptyTelbetixFBK();
                case INP:
                    return TelbetixDataStructureUtils.createEmptyInputPanelResponse();
                case TRE:
                    return TelbetixDataStructureUtils.createEmptyTelbetixTreeNode();
            }

            // Reached for every enum constant without a case above.
            rawData = new RawDataDTO();
            rawData.setData("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    "<UiTelbetix>\n" +
                    "  <Service Funzione=\"" + fun.toString() + "\"/>\n" +
                    "</UiTelbetix>");

            return rawData;
        } catch (IllegalArgumentException e) {
            RawDataDTO rawData = new RawDataDTO();
            rawData.setData("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    "<UiTelbetix>\n" +
                    "  <Service Funzione=\"" + fun.toString() + "\"/>\n" +
                    "</UiTelbetix>");

            return rawData;
        }
    }

}
