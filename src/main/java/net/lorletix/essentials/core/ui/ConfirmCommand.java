package net.lorletix.essentials.core.ui;

import java.util.List;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;

/**
 * The backend of the clickable yes/no prompt. The chat message carries two
 * buttons that run this command with a one-time token.
 */
public final class ConfirmCommand extends ShadowCommand {

    private final ConfirmService confirmations;

    public ConfirmCommand(ShadowCore core, ConfirmService confirmations) {
        super(core, "sbconfirm");
        this.confirmations = confirmations;
        description("Answers a confirmation prompt (used by the chat buttons)");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        String token = ctx.str(0);
        // A bare /sbconfirm has no token to answer, so it is treated like a prompt that has
        // expired.
        if (token == null) {
            core.messages().send(ctx.sender(), "confirm.expired");
            return;
        }
        confirmations.answer(ctx.player(), token);
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // No suggestions are offered, so tab completion never shows tokens.
        return List.of();
    }
}
