/*
 * Lists the apps held by the MicroExecutorBaseConfiguration singleton as a four-column table of
 * code, description, icon and logo image. When obj1 of the Fun carries a non-empty K, only that
 * app is returned, as one plain row, and an unknown code throws. Otherwise every app is emitted in
 * ascending key order, skipping those whose other configs set HIDE to true, and each row carries a
 * horizontal layout placing image, text and icon side by side. In both branches the columns are
 * written before any row. The logo URL is built from the app code.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSection;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixLayoutBuilder;
import com.telbetix.kokos.sdk.util.TelbetixLayoutFieldBuilder;
import com.telbetix.kokos.sdk.util.TelbetixLayoutSectionBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KS_196_04 extends KokosService {

    @ServiceMethod("GET.APP")
    public void getApps(Fun fun, ExecutionContext context) throws Exception {
        // The keys of this map are the app codes. They fill the CODE cell and form part of the
        // logo path /api/<code>/v2/resources/public/logo.svg.
        Map<String, App> apps = MicroExecutorBaseConfiguration.getInstance().getApps();
        FunObject obj1 = fun.getObj1();
        // A null or empty K selects the full listing in the else branch. Any other value is looked
        // up with Map.get as an exact app code.
        if (obj1.getK() != null && !obj1.getK().isEmpty()) {
            App app = apps.get(obj1.getK());
            if (app == null) {
                // Thrown before any column is written, so an unknown code produces no partial
                // table.
                throw new Exception("App not found: " + obj1.getK());
            }
            // Checked exceptions from the write calls are rethrown wrapped in RuntimeException,
            // with the original exception as the cause.
            try {
                // These are the same four columns the full listing declares. The cell names used
                // in the row below match these column names.
                writeDataColumn(TelbetixDataColumnBuilder
                        .builder()
                        .name("CODE")
                        .title("Code")
                        .visible(true)
                        .build());

                writeDataColumn(TelbetixDataColumnBuilder
                        .builder()
                        .name("DESCRIPTION")
                        .title("Description")
                        .visible(true)
                        .build());

                writeDataColumn(TelbetixDataColumnBuilder
                        .builder()
                        .name("ICON")
                        .title("Icon")
                        .visible(true)
                        .build());

                writeDataColumn(TelbetixDataColumnBuilder
                        .builder()
                        .name("IMAGE")
                        .title("Image")
                        .visible(true)
                        .build());

                // The single-app row has no style attributes, no image size data and no layout,
                // unlike the rows in the full listing.
                writeDataRow(TelbetixDataRowBuilder
                        .builder()
                        .cell("CODE", TelbetixDataCellBuilder
                                .builder()
                                .obj("", "")
                                .value(obj1.getK())
                                .build())
                        .cell("DESCRIPTION", TelbetixDataCellBuilder
                                .builder()
                                .obj("", "")
                                .value(app.getDescription())
                                .build())
                        .cell("ICON", TelbetixDataCellBuilder
                                .builder()
                                .obj("J4", "ICO")
                                .value("chevron-right")
                                .icon("chevron-right")
                                .shape("ICO")
                                .build())
                        .cell("IMAGE", TelbetixDataCellBuilder
                                .builder()
                                .obj("J1", "URL")
                                .value("/api/" + obj1.getK() + "/v2/resources/public/logo.svg")
                                .shape("IMG")
                                .build())
                        .build());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            // The columns are written once, before the stream starts, so every row of the listing
            // shares them.
            writeDataColumn(TelbetixDataColumnBuilder
                    .builder()
                    .name("CODE")
                    .title("Code")
                    .visible(true)
                    .build());

            writeDataColumn(TelbetixDataColumnBuilder
                    .builder()
                    .name("DESCRIPTION")
                    .title("Description")
                    .visible(true)
                    .build());

            writeDataColumn(TelbetixDataColumnBuilder
                    .builder()
                    .name("ICON")
                    .title("Icon")
                    .visible(true)
                    .build());

            writeDataColumn(TelbetixDataColumnBuilder
                    .builder()
                    .name("IMAGE")
                    .title("Image")
                    .visible(true)
                    .build());
            // Sorting uses String.compareTo on the keys, so the order does not depend on the map's
            // own iteration order, and upper case sorts before lower case; for example, B1 comes
            // before a1.
            apps.entrySet()
                    .stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(appEntry -> {
                        String appKey = appEntry.getKey();
                        App app = appEntry.getValue();
                        // A missing configuration map counts as empty, so an app without other
                        // configs is shown.
                        Map<String, String> otherConfigs = app.getOtherConfigs() != null ? app.getOtherConfigs() : new HashMap<>();
                        try {

                            // The app is hidden only when HIDE equals true in any letter case. A
                            // missing key, or any other value such as yes or 1, leaves it visible.
                            boolean hidden = otherConfigs.getOrDefault("HIDE", "false").equalsIgnoreCase("true");
                            if (!hidden) {
                                // The image section takes 20% of the row, aligned to the start and
                                // vertically centred. Its field has id IMAGE, the same name as the
                                // IMAGE column, and a width of 40.
                                TelbetixLayoutSection imageSection = TelbetixLayoutSectionBuilder.builder()
                                        .id("IMAGE")
                                        .dim("20%")
                                        .layoutAttributes(List.of("justify-start", "items-center"))
                                        .content(TelbetixLayoutFieldBuilder.builder().id("IMAGE").data(Map.of(
                                                "width", "40")).build())
                                        .build();

                                // The middle section holds two fields, DESCRIPTION then CODE, in
                                // that order, and sets no dimension.
                                TelbetixLayoutSection codeSection = TelbetixLayoutSectionBuilder.builder()
                                        .id("CODE")
                                        .content(TelbetixLayoutFieldBuilder.builder().id("DESCRIPTION").build())
                                        .content(TelbetixLayoutFieldBuilder.builder().id("CODE").build())
                                        .build();

                                // The icon section is aligned to the end of the row and vertically
                                // centred.
                                TelbetixLayoutSection iconSection = TelbetixLayoutSectionBuilder.builder()
                                        .id("ICON")
                                        .layoutAttributes(List.of("justify-end", "items-center"))
                                        .content(TelbetixLayoutFieldBuilder.builder().id("ICON").build())
                                        .build();

                                // The three sections are wrapped in one horizontal section, in the
                                // order image, text, icon. The row's layout below wraps this
                                // section again in a horizontal layout.
                                TelbetixLayoutSection outerSection = TelbetixLayoutSectionBuilder.builder()
                                        .horizontal(true)
                                        .id("Layout")
                                        .sections(List.of(imageSection, codeSection, iconSection))
                                        .build();

                                // In listing rows, the description is bold at font size 18 and the
                                // image cell is sized 30px by 30px.
                                writeDataRow(TelbetixDataRowBuilder
                                        .builder()
                                        .cell("CODE", TelbetixDataCellBuilder
                                                .builder()
                                                .obj("", "")
                                                .value(appKey)
                                                .build())
                                        .cell("DESCRIPTION", TelbetixDataCellBuilder
                                                .builder()
                                                .obj("", "")
                                                .value(app.getDescription())
                                                .styleAttributes(Map.of(
                                                        "FontBold", "Yes",
                                                        "FontSize", "18"
                                                ))
                                                .build())
                                        .cell("ICON", TelbetixDataCellBuilder
                                                        .builder()
                                                        .obj("J4", "ICO")
                                                        .value("chevron-right")
                                                        .icon("chevron-right")
                                                        .shape("ICO")
                                                        .build()
                                                )
                                        .cell("IMAGE", TelbetixDataCellBuilder
                                                .builder()
                                                .data(Map.of("ImgWdt", "30px", "ImgHgt", "30px"))
                                                .obj("J1", "URL")
                                                .value("/api/" + appKey + "/v2/resources/public/logo.svg")
                                                .shape("IMG")
                                                .build())
                                        .layout(TelbetixLayoutBuilder.builder()
                                                .horizontal(true)
                                                .sections(List.of(outerSection))
                                                .build())
                                        .build());
                            }

                        } catch (Exception e) {
                            // An exception for one app escapes forEach and stops the stream, so
                            // apps later in the sort order get no row.
                            throw new RuntimeException(e);
                        }
                    });
        }
    }
}
