/*
 * Tracks which WebSocket sessions are viewing which stages and pushes stage events to them.
 * Incoming JSON StageRequestMessages are JWT-authenticated first. view_begin and view_end then
 * update the VIEWERS table, send the action to that stage's viewers and send each viewer a
 * view_status list. Any other action goes to every other session. Spring StageChangeMessage events
 * become "updated" messages for the sessions viewing that stage. SESSIONS and VIEWERS are static,
 * so every handler instance shares them, and sessions found closed while sending are dropped from
 * both.
 */
package de.minerel.erp.service.service.service.socket;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import de.minerel.erp.common.response.EntityBaseCommon;
import de.minerel.erp.common.response.user.UserCommon;
import de.minerel.erp.common.websocket.request.StageRequestMessage;
import de.minerel.erp.common.websocket.response.StageResponseMessage;
import de.minerel.erp.common.websocket.response.StageStatusResponseMessage;
import de.minerel.erp.service.configuration.ApplicationConfig;
import de.minerel.erp.service.model.exception.request.JwtTokenException;
import de.minerel.erp.service.model.internal.eventbus.StageChangeMessage;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.mapper.UserMapper;
import de.minerel.erp.service.service.security.JwtTokenProvider;
import de.minerel.erp.service.service.security.UserService;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationListener;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.SubProtocolCapable;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@SuppressWarnings({
    "LoggingSimilarMessage",
    "WeakerAccess",
    "unused",
    "BooleanMethodIsAlwaysInverted",
    "StaticCollection"
})
@RequiredArgsConstructor
public class StageWebSocketHandler extends TextWebSocketHandler
    implements SubProtocolCapable, ApplicationListener<StageChangeMessage> {

  private static final Logger                        log        = LogManager.getLogger(StageWebSocketHandler.class);
  // A copy-on-write set lets the send loops iterate while remove(session) deletes entries, without
  // ConcurrentModificationException. Each loop sees the set as it was when the loop started.
  private static final Set<WebSocketSession>         SESSIONS   = new CopyOnWriteArraySet<>();
  // Row key is the stage id, column key the session id, value the user viewing that stage from
  // that session. One session can view several stages and one user can appear under several
  // sessions. HashBasedTable is not thread-safe, so every access here synchronizes on the table.
  private static final HashBasedTable<Long, String, UserCommon> VIEWERS = HashBasedTable.create();

  private final ApplicationConfig applicationConfig;
  private final ObjectMapper      objectMapper;
  private final UserMapper        userMapper;
  private final UserService       userService;
  private final JwtTokenProvider  jwtTokenProvider;

  // Clears every viewer of the stage, whatever session they came from, then calls sendViewStatus
  // with the current user as sender. It returns true in every case.
  public boolean remove(final long stageId) {

    log.debug("ServerAdmin remove StageViewStatus of StageId: {}", stageId);

    User           authenticatedUser = userService.authenticatedUser();
    UserCommon sender            = userMapper.mapUser(authenticatedUser);

    synchronized (VIEWERS) {
      VIEWERS.row(stageId).clear();
    }
    sendViewStatus(stageId, sender);

    return true;
  }

  @Override
  public void afterConnectionEstablished(@NonNull final WebSocketSession session) {

    log.debug("Server connection opened: adding Session: {}", session.getId());
    // The greeting passes through serialize, so Jackson sends it as a quoted JSON string rather
    // than bare text.
    SESSIONS.add(session);

    sendToSession(session, "connected to APPQ/Stages");
  }

  @Override
  public void afterConnectionClosed(@NonNull final WebSocketSession session, @NonNull final CloseStatus status) {

    log.debug("Server connection CLOSED: {}, removing Session: {}", status, session.getId());

    String                  sessionId                  = session.getId();
    Map<Long, UserCommon>        stagesAndAffectedUsers;
    Collection<UserCommon> usersAssociatedWithSession;
    synchronized (VIEWERS) {
      // Both copies are taken under the lock before remove(session) clears the column. column() is
      // a live view and would be empty by the time the notifications are sent.
      stagesAndAffectedUsers     = ImmutableMap.copyOf(VIEWERS.column(sessionId));
      usersAssociatedWithSession = ImmutableSet.copyOf(VIEWERS.column(sessionId).values());
    }
    // Picks an arbitrary user of the closed session as sender. If the session viewed nothing, an
    // empty UserCommon is used, but then there are no stage ids and the loop sends nothing.
    UserCommon             user                       = Iterables.isEmpty(usersAssociatedWithSession) ? new UserCommon() : usersAssociatedWithSession.iterator().next();

    remove(session);

    log.debug("Affected Stages/Users by CLOSED: {}", stagesAndAffectedUsers);
    log.debug("Users associated with CLOSED: {}", usersAssociatedWithSession);

    Set<Long> stageIdsAffected = stagesAndAffectedUsers.keySet();

    // Each stage the closed session had open gets a fresh view_status for the viewers that remain.
    for (Long stageId : stageIdsAffected) {
      sendViewStatus(stageId, user);
    }
  }

  // Clearing the session's column removes it from every stage row in one step, so no viewer entry
  // outlives its session.
  private static void remove(final WebSocketSession session) {
    SESSIONS.remove(session);
    synchronized (VIEWERS) {
      VIEWERS.column(session.getId()).clear();
    }
  }

  @Override
  public void handleTextMessage(@NonNull final WebSocketSession session, @NonNull final TextMessage message) {

    String                              request                       = message.getPayload();
    log.debug("Server received: {}", request);
    // A payload that does not parse is logged and ignored, and the client gets no reply.
    Optional<StageRequestMessage> stageRequestMessageCandidate = unserialize(StageRequestMessage.class, request);

    if (stageRequestMessageCandidate.isPresent()) {

      StageRequestMessage stageRequestMessage = stageRequestMessageCandidate.get();

      //authenticate this

      try {

        // On a JwtTokenException the error text goes back to the sender only, and the request is
        // dropped before any table change.
        jwtTokenProvider.authenticate(stageRequestMessage);

      } catch (JwtTokenException jwtTokenException) {

        sendToSession(session, String.format("Error: %s", jwtTokenException.getMessage()));
        return;
      }

      // Read only after authenticate has succeeded; the sender fields below are built from this
      // user.
      User authenticatedUser = userService.authenticatedUser();
      long       stageId               = stageRequestMessage.getStageId();
      String     action                = stageRequestMessage.getAction();

      logSessions("Before", session, stageId, authenticatedUser);

      // Actions are matched exactly and case-sensitively; anything other than the two view strings
      // takes the broadcast branch.
      if (action.equals("view_begin")) {

        UserCommon userMapped = userMapper.mapUser(authenticatedUser);
        synchronized (VIEWERS) {
          // put replaces the user for this stage and session pair, so repeating view_begin from
          // one session still leaves a single entry.
          VIEWERS.put(stageId, session.getId(), userMapped);
        }

        StageResponseMessage stageResponseMessage = new StageResponseMessage();

        stageResponseMessage.setStageId(stageId);
        stageResponseMessage.setAction(action);
        stageResponseMessage.setSender(userMapped);

        // Sent after the put, so the joining session receives its own view_begin and status too.
        sendToAffectedSessions(stageId, stageResponseMessage, ImmutableList.of());
        sendViewStatus(stageId, userMapped);

      } else if (action.equals("view_end")) {

        synchronized (VIEWERS) {
          // Removed before sending, so the leaving session gets neither its own view_end nor the
          // status update.
          VIEWERS.remove(stageId, session.getId());
        }

        StageResponseMessage stageResponseMessage = new StageResponseMessage();

        stageResponseMessage.setStageId(stageId);
        stageResponseMessage.setAction(action);
        stageResponseMessage.setSender(userMapper.mapUser(authenticatedUser));

        sendToAffectedSessions(stageId, stageResponseMessage, ImmutableList.of());
        sendViewStatus(stageId, userMapper.mapUser(authenticatedUser));

      } else {

        StageResponseMessage stageResponseMessage = new StageResponseMessage();

        stageResponseMessage.setStageId(stageId);
        stageResponseMessage.setAction(action);
        stageResponseMessage.setSender(userMapper.mapUser(authenticatedUser));

        // Goes to every open session except the sender, whether or not that session views the
        // stage.
        sendToAllSessions(stageResponseMessage, ImmutableSet.of(session));
      }

      logSessions("After", session, stageId, authenticatedUser);

    }

  }

  // A closed session is removed instead of written to. An IOException is only logged and is not
  // passed to the caller.
  private void sendToSession(@NonNull final WebSocketSession session, @NonNull final Object object) {

    try {

      String             serialize        = serialize(object);
      TextMessage webSocketMessage = new TextMessage(serialize);

      log.debug("Server sends: {}", webSocketMessage);

      if (session.isOpen()) {
        session.sendMessage(webSocketMessage);
      } else {
        remove(session);
      }

    } catch (IOException ioe) {

      log.error("Error Sending Messages: {}", ioe.getMessage(), ioe);

    }

  }

  @Override
  public void handleTransportError(@NonNull final WebSocketSession session, @NonNull final Throwable exception) {

    log.debug("Server transport error: {}", exception.getMessage());

    //noinspection Duplicates
    if (!session.isOpen()) {
      warnAndRemove(session);
    }

  }

  @Override
  public List<String> getSubProtocols() {
    // Clients must negotiate this subprotocol name in the handshake.
    return Collections.singletonList("appq.stages.websocket");
  }

  @Override
  public void onApplicationEvent(@NonNull final StageChangeMessage stageChangeMessage) {

    Quotation stage      = stageChangeMessage.getEntity();
    Long      stageId    = stage.getId();
    // The row version is sent along so clients can tell which change of the stage this
    // notification reports.
    int       rowVersion = stage.getRowVersion();

    try {

      User  user        = userService.authenticatedUser();
      UserCommon sender      = userMapper.mapUser(user);

      StageResponseMessage wsMessage = new StageResponseMessage();

      wsMessage.setStageId(stageId);
      wsMessage.setAction("updated");
      wsMessage.setRowVersion(rowVersion);
      wsMessage.setSender(sender);

      // Only sessions currently viewing this stage receive the update, and none are excluded.
      sendToAffectedSessions(stageId, wsMessage, ImmutableSet.of());

    } catch (Exception ignored) {
      // on any failure the update notification is silently skipped
    }
  }

  @Nonnull
  private String serialize(@NonNull final Object message) {

    try {
      // On failure an empty string is returned after logging, and callers still send it as the
      // frame text.
      return objectMapper.writeValueAsString(message);
    } catch (Exception e) {
      log.error("Error Serializing: {}", message, e);
      return "";
    }
  }

  @Nonnull
  private <T> Optional<T> unserialize(@NonNull final Class<T> clazz, @NonNull final String json) {
    try {
      // Any parse failure, including a wrong field type, becomes an empty Optional, never an
      // exception.
      return Optional.of(objectMapper.readValue(json, clazz));
    } catch (Exception e) {
      log.error("Error De-Serializing: {}", json, e);
      return Optional.empty();
    }
  }

  private void sendToAllSessions(@NonNull final Object object, @NonNull final Iterable<WebSocketSession> exclude) {
    // Serialized once, since every receiver gets the same body.
    String messageBody = serialize(object);

    for (WebSocketSession session : SESSIONS) {

      if (!Iterables.contains(exclude, session)) {

        if (session.isOpen()) {
          try {
            log.debug("Server sends: {}", messageBody);
            session.sendMessage(new TextMessage(messageBody));
          } catch (IOException ioe) {
            log.error("Could not send Message: {} to Session: {}", messageBody, session);
          }
        } else {
          warnAndRemove(session);
        }

      }
    }
  }

  private void sendToAffectedSessions(final long stageId, @NonNull final Object object, @NonNull final Iterable<WebSocketSession> exclude) {

    String messageBody = serialize(object);

    for (WebSocketSession session : SESSIONS) {

      // Closed sessions are skipped here without removal. The inner else only runs if a session
      // closes between the two isOpen checks.
      if (!Iterables.contains(exclude, session) && session.isOpen()) {

        String id = session.getId();

        if (isViewing(stageId, id)) {

          if (session.isOpen()) {

            try {
              log.debug("Server sends: {}", messageBody);
              session.sendMessage(new TextMessage(messageBody));
            } catch (IOException ioe) {
              log.error("Could not send Message: {} to Session: {}", messageBody, session);
            }

          } else {
            warnAndRemove(session);
          }

        }
      }
    }
  }

  private static void warnAndRemove(final WebSocketSession session) {
    log.warn("Session is NOT open: {}, removing", session);
    remove(session);
  }

  // Unlike the other senders, this one builds a separate message per session. The viewer list is
  // filtered against that session's own user, so two viewers of one stage can see different lists.
  private void sendCurrentStatusToAllAffectedSessions(final long stageId, @NonNull final UserCommon sender, @NonNull final Iterable<WebSocketSession> exclude) {

    for (WebSocketSession session : SESSIONS) {

      if (!Iterables.contains(exclude, session) && session.isOpen()) {

        String                       id                = session.getId();
        // Re-read for every session, so viewers added or removed during the loop show up in later
        // sessions' lists.
        ImmutableList<UserCommon> allUsersOnStage   = usersOnStage(stageId);
        UserCommon             self;
        synchronized (VIEWERS) {
          self = VIEWERS.get(stageId, id);
        }

        // A session with no entry for this stage is not viewing it and gets no status.
        if (null != self) {

          List<UserCommon> localUserOnStage = filteredUsersOnStage(self, allUsersOnStage);

          StageStatusResponseMessage stageStatusResponseMessage = new StageStatusResponseMessage();

          stageStatusResponseMessage.setAction("view_status");
          stageStatusResponseMessage.setSender(sender);
          stageStatusResponseMessage.setViewers(localUserOnStage);

          String messageBody = serialize(stageStatusResponseMessage);

          if (isViewing(stageId, id)) {

            try {
              log.debug("Server sends: {}", messageBody);
              session.sendMessage(new TextMessage(messageBody));
            } catch (IOException ioe) {
              log.error("Could not send Message: {} to Session: {}", messageBody, session);
            }

          }
        }
      }
    }
  }

  // Debug snapshot of the whole table, copied under the lock and logged after it is released.
  private static void logSessions(@NonNull final String debug,
                                  @NonNull final WebSocketSession session,
                                  final long stageId,
                                  @NonNull final User authenticatedUser) {
    Set<String> sessionIds;
    Set<Long>   stageIds;
    Collection<Long> userIds;

    synchronized (VIEWERS) {
      sessionIds = ImmutableSet.copyOf(VIEWERS.columnKeySet());
      stageIds   = ImmutableSet.copyOf(VIEWERS.rowKeySet());

      // Keeps one id per viewer entry, so a user open in two sessions appears twice; entries whose
      // id is null are left out.
      userIds = VIEWERS
          .values()
          .stream()
          .map(EntityBaseCommon::getId)
          .filter(Objects::nonNull)
          .collect(ImmutableList.toImmutableList());
    }

    log.debug("StageId: {}, Action: {}, User: {}", stageId, session.getId(), authenticatedUser.getId());
    log.debug("AllSessionIds: {}", sessionIds);
    log.debug("AllStageIds: {}", stageIds);
    log.debug("AllUserIds: {}", userIds);
  }

  @VisibleForTesting
  void sendViewStatus(@NonNull final Long stageId, @NonNull final UserCommon authenticatedUser) {
    sendCurrentStatusToAllAffectedSessions(stageId, authenticatedUser, ImmutableSet.of());
  }

  // Returns a copy so the caller can iterate outside the lock.
  private static ImmutableList<UserCommon> usersOnStage(final Long stageId) {
    synchronized (VIEWERS) {
      return ImmutableList.copyOf(VIEWERS.row(stageId).values());
    }
  }

  // Membership is per stage and session pair, not per user.
  private static boolean isViewing(final long stageId, final String sessionId) {
    synchronized (VIEWERS) {
      return VIEWERS.contains(stageId, sessionId);
    }
  }

  @VisibleForTesting
  List<UserCommon> filteredUsersOnStage(@NonNull final UserCommon authenticatedUser, @NonNull final List<UserCommon> usersOnStage) {

    final boolean  original                   = applicationConfig.isStageWebSocketFilterMyself();
    final boolean  stageWebSocketFilterMyself = applicationConfig.isStageWebSocketFilterMyselfDuplicate();
    final boolean  duplicateFilter            = applicationConfig.isStageWebSocketFilterDuplicate();
    boolean        skipMe                     = original;
    Set<Long>      userIdsAdded               = Sets.newHashSet();
    ImmutableList.Builder<UserCommon> usersOnStageFilteredBuilder = ImmutableList.builder();

    for (UserCommon userOnStage : usersOnStage) {

      final Long userIdOnStage         = userOnStage.getId();
      final Long authenticatedUserId = authenticatedUser.getId();

      if (skipMe && userIdOnStage.equals(authenticatedUserId)) {

        skipMe = stageWebSocketFilterMyself;
        continue;

      }

      if (duplicateFilter) {

        // The first entry per user id wins, in row iteration order.
        if (!userIdsAdded.contains(userIdOnStage)) {

          userIdsAdded.add(userIdOnStage);
          usersOnStageFilteredBuilder.add(userOnStage);

        }
      } else {

        // With the duplicate filter off, every remaining entry is kept.
        userIdsAdded.add(userIdOnStage);
        usersOnStageFilteredBuilder.add(userOnStage);
      }
    }

    return usersOnStageFilteredBuilder.build();
  }

}
