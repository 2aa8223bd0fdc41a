/*
 * Merges the component list of an existing image with the one offered by the current update
 * source, so the image can be refreshed in place. run checks the platforms, calls
 * calculateNewMapper, which calls getNewResponse for each response version held by both sides,
 * which calls getNewComponent for each component type. It then builds an image update request from
 * the merged mapper and the files found in the image. Its additions are written into the context's
 * image-component map. Subclasses supply only toBeExecuted.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.installer.dtos.ComponentDTO;
import com.zallador.plm.sum.client.launcher.installer.dtos.MapperDTO;
import com.zallador.plm.sum.client.launcher.installer.dtos.ResponseDTO;
import com.zallador.plm.sum.client.launcher.installer.dtos.UpdateRequestDTO;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractCompareVersions;
import com.zallador.plm.sum.client.launcher.utils.Pair;

import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class CompareVersionsFromImageWhenAppendAbstract extends AbstractCompareVersions {

    /**
     * Compares the components of the image with the ones of the update source, builds the image
     * update request and stores the components to be added to the image in the context.
     *
     * @return Status of the step
     */
    @Override
    public IStatus run() {
        // Without the image's own mapper there is nothing to compare against, so the step stops
        // with the mapper-absence status.
        if (context.getMapperForImage() == null) {
            return createStatus(generateStatusOfMapperAbsence());
        }
        String platformFromImage = context.getMapperForImage().getPlatform();
        String platformFromUpdateDest = context.getMapper().getPlatform();
        // The image path is the value of -createImageOnly when that key is present, otherwise the
        // value of -createImage.
        String imagePath = context.getLauncherArgs().getImageArgs().containsKey("-createImageOnly")
            ? context.getLauncherArgs().getImageArgs().get("-createImageOnly")
            : context.getLauncherArgs().getImageArgs().get("-createImage");
        // True only when both platforms are known and differ. For example, an image platform
        // "win64" and a source platform "linux64" give true, so every component type both sides
        // share is taken from the source without a version check. A null on either side gives
        // false.
        boolean updateWithoutCompare = platformFromImage != null && platformFromUpdateDest != null
            && !platformFromImage.equals(platformFromUpdateDest);

        MapperDTO imageMapper = context.getMapperForImageDTO();
        MapperDTO sourceMapper = context.getMapperDTO();
        Pair<MapperDTO, IStatus> result = calculateNewMapper(imageMapper, sourceMapper, updateWithoutCompare);
        // A failed merge, such as the v10 mismatch checked in calculateNewMapper, is returned as
        // is and nothing is written to the context.
        if (!result.getSecond().isOK()) {
            return result.getSecond();
        }
        MapperDTO resultMapper = result.getFirst();
        // Components from both mappers are looked up in the image, so files are found both for
        // parts that are kept and for parts that are replaced.
        Set<ComponentDTO> allComponents = new HashSet<>();
        allComponents.addAll(imageMapper.getComponents());
        allComponents.addAll(sourceMapper.getComponents());
        Map<ComponentDTO, List<String>> componentFiles = context.getUtils().getComponentsFromImage(Paths.get(imagePath), allComponents);

        UpdateRequestDTO updateRequestDTO = new UpdateRequestDTO(resultMapper, componentFiles);
        context.setImageUpdateRequest(updateRequestDTO);

        Map<String, String> forUpdate = context.getUpdateImageComponents();
        // The map is cleared before it is refilled, so it lists only this run's additions. The
        // appending subclasses skip their step while this map is not empty.
        forUpdate.clear();
        // Keyed by component name, so a later addition with the same name replaces the earlier
        // checksum.
        updateRequestDTO.getAdditions().forEach(c -> forUpdate.put(c.getName(), c.getChecksum()));

        return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
    }

    @Override
    public String getMethod() {
        return "image";
    }

    @Override
    public abstract boolean toBeExecuted();


    private Pair<MapperDTO, IStatus> calculateNewMapper(MapperDTO imageMapper, MapperDTO sourceMapper, boolean updateWithoutCompare) {
        ResponseDTO imageV10Response = imageMapper.getResponse10();
        ResponseDTO imageV11Response = imageMapper.getResponse11();
        ResponseDTO sourceV10Response = sourceMapper.getResponse10();
        ResponseDTO sourceV11Response = sourceMapper.getResponse11();

        // An image carrying a v10 response cannot be updated from a source without one, unless the
        // call comes through the SUM API. This returns a failed status with no mapper.
        if (imageV10Response != null && sourceV10Response == null && !StepContext.isCallFromSUMAPI()) {
            String errorMsg = Code.ERROR_WITH_UPDATE_IMAGE_FROM_CC_WITH_STAND_ALONE_SUM.getMessage();
            SUMLogger.logError(errorMsg);
            IStatus s = new Status(getClass().getSimpleName(), Code.ERROR_WITH_UPDATE_IMAGE_FROM_CC_WITH_STAND_ALONE_SUM, errorMsg, null);
            return new Pair<>(null, createStatus(s));
        }

        ResponseDTO resultV10Properties = null;
        ResponseDTO resultV11Properties = null;
        Set<ComponentDTO> components = new HashSet<>();
        // A response version is merged only when both image and source have it. Otherwise that
        // slot of the result mapper stays null.
        if (imageV10Response != null && sourceV10Response != null) {
            resultV10Properties = getNewResponse(imageV10Response, sourceV10Response, updateWithoutCompare);
            components.addAll(resultV10Properties.getComponents().values());
        }
        if (imageV11Response != null && sourceV11Response != null) {
            resultV11Properties = getNewResponse(imageV11Response, sourceV11Response, updateWithoutCompare);
            components.addAll(resultV11Properties.getComponents().values());
        }
        MapperDTO resultMapper = new MapperDTO(resultV10Properties, resultV11Properties);
        return new Pair<>(resultMapper, new Status(getClass().getSimpleName(), Code.OK, null, null));
    }

    private ResponseDTO getNewResponse(ResponseDTO image, ResponseDTO source, boolean updateWithoutCompare) {
        Map<String, ComponentDTO> imageComps = image.getComponents();
        Map<String, ComponentDTO> sourceComps = source.getComponents();
        ResponseDTO.Builder builder = new ResponseDTO.Builder();
        // Only types offered by the source are visited, so a type present just in the image is
        // left out of the merged response. Version, platform and repo are taken from the source.
        for(String type : sourceComps.keySet()) {
            ComponentDTO comp = getNewComponent(type, sourceComps.get(type), imageComps.get(type), updateWithoutCompare);
            builder.setComponent(type, comp);
        }
        return builder
                .setVersion(source.getVersion())
                .setPlatform(source.getPlatform())
                .setRepo(source.getRepo())
                .build();
    }

    private ComponentDTO getNewComponent(String type, ComponentDTO sourceComp, ComponentDTO imageComp, boolean updateWithoutCompare) {
        // A source type that the image does not hold is taken from the source.
        if (imageComp == null) {
            return sourceComp;
        }
        // The name is cut at its last '-', for example "core-10.5" gives "core".
        String compName = imageComp.getName().substring(0, imageComp.getName().lastIndexOf('-'));
        // The source component replaces the image one when the inherited version check asks for
        // it, or whenever the platforms differ.
        boolean isUpdateNeeded = isNeededUpdate(imageComp.getVersion(), sourceComp.getVersion(), getMethod(), compName) || updateWithoutCompare;
        return isUpdateNeeded ? sourceComp : imageComp;
    }

}
