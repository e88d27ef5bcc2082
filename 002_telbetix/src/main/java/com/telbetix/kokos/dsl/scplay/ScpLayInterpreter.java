/*
 * Finds a .lay source under the SCP_LAY folder of the app's libraries and turns it into a layout,
 * or into that layout rendered as XML. One converter serves both steps, because XML rendering
 * reads the argument context that parsing fills.
 */
package com.telbetix.kokos.dsl.scplay;

import com.telbetix.kokos.dsl.config.KokosScpConfiguration;
import com.telbetix.kokos.dsl.scplay.converter.LayoutConverter;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixRawData;
import com.telbetix.kokos.sdk.util.SourceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ScpLayInterpreter {

	private final LayoutConverter converter = new LayoutConverter();

	public TelbetixLayout buildLayout(Fun fun, ExecutionContext context) throws Exception {
		final String scpLayName = fun.getObj2().getK();
		Path layFolder = Paths.get(KokosScpConfiguration.SCP_LAY_SOURCE_PATH);
		Path relativePath = layFolder.resolve(scpLayName + ".lay").normalize();
		// Normalizing first lets this check reject names that climb out of the folder: ../x
		// becomes x.lay, which does not start with SCP_LAY.
		if (relativePath.isAbsolute() || !relativePath.startsWith(layFolder)) {
			throw new Exception("Layout " + scpLayName + " not found");
		}
		Path filePath = SourceManager.findFilePath(context.getApp().getLibraries(), relativePath);

		if (filePath == null) {
			throw new Exception("Layout " + scpLayName + " not found");
		}
		return converter.parseLayout(Files.readAllLines(filePath), fun);
	}

	public TelbetixRawData buildRawDataLayout(Fun fun, ExecutionContext context) throws Exception {
		TelbetixLayout layout = buildLayout(fun, context);
		String xml = converter.layoutToXml(layout, fun);
		TelbetixRawData dto = new TelbetixRawData();
		dto.setData(xml);
		return dto;
	}

	public LayoutConverter getLayoutConverter() {
		return converter;
	}
}
