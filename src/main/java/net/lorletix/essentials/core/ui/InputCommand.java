package net.lorletix.essentials.core.ui;

import java.util.List;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;

/**
 * The cancel escape hatch of chat input prompts. The answer itself arrives
 * through chat interception; the prompt's cancel button runs this command to
 * back out.
 */
public final class InputCommand extends ShadowCommand {

    private final InputService inputs;

    public InputCommand(ShadowCore core, InputService inputs) {
        super(core, "sbinput");
        this.inputs = inputs;
        description("Cancels a pending input prompt (used by the chat button)");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        // Any arguments are ignored; the button sends "cancel", but any text cancels.
        inputs.cancel(ctx.player());
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        return List.of();
    }
}
