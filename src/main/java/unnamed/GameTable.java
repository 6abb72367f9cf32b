/*
 * Client-side state and message handling for a four-seat card game in which each player holds 13
 * cards, may swap three of them, and plays one card per turn onto a four-slot table. onPacket
 * rewinds each incoming packet and routes it by opcode to a handler. Each handler reads fields at
 * fixed byte offsets and converts server seat numbers to seats relative to the local player with
 * readPlayerList. It then updates the hand, table, captured cards, scores and seat status, and
 * drives the canvas's phase, timers, buttons and repaint. The send methods build outgoing packets
 * in the same header layout. loadPlayers must run first, because it sets mySeat and the observer
 * flags that every seat conversion and repaint decision depends on.
 */
package unnamed;

public class GameTable implements NetworkListener
{
    // 牌桌
    public Card[] handCards;               // 手牌
    /**
     * Indexed by relative seat; a slot set to -2 shows a card back, and onPlayCard fills it with
     * each seat's card for the current trick.
     */
    public Card[] playedCards;             // 显示出牌的牌列表
    /**
     * Receives the previous trick's four values when the first card of the next trick arrives.
     */
    public Card[] lastPlayedCards;
    /**
     * Per relative seat, captured cards filled in order up to seatCounts; onDeal resets 14 slots
     * per seat to -2.
     */
    public Card[][] seatCards;         // 吃牌列表
    public int[] seatCounts;
    public Seat[] seats;                   // 参加游戏的玩家

    /**
     * When set, the game handlers skip repainting unless forceRepaint is also set; onSeatStatus
     * (add) and onServerError clear it.
     */
    public boolean exitPending;
    public boolean observer;               // 观战者标志
    /**
     * Overrides the observer and exitPending checks so that game handlers still repaint.
     */
    public boolean forceRepaint;           // 强制重画标志
    public int exitRequests;               // 审请退出游戏的次数
    public boolean dealt;                  // 是否已发牌

    // 网络
    public Connection connection = null;

    public boolean observing;
    /**
     * Server seat number of this client, 0 to 3; readPlayerList maps it to relative seat 0.
     */
    public int mySeat;
    public boolean updatePending;
    public boolean trickPending;
    /**
     * True from the start of play until the first trick completes or the next card is placed;
     * validateLead and validateFollow apply first-trick rules while it is set.
     */
    public boolean leadConstraint;
    /**
     * Relative seat whose card in playedCards sets the suit to follow.
     */
    public int leadSeat;
    /**
     * Set once a card of suit 2 has been played; until then, validateLead refuses to lead suit 2
     * if the hand holds anything else.
     */
    public boolean specialCardPlayed;

    public int[] roundScores;
    public int[] totalScores;
    /**
     * Change in round score from the previous score packet, per relative seat.
     */
    public int[] roundScoreDeltas;
    /**
     * Despite the name, holds the change in total score since the previous score packet.
     */
    public int[] lastScores;

    // ---------- 当前游戏 ----------
    private CardGameCanvas display;
    /**
     * Set by sendExitRequest; it tells onExitResponse that a refusal answers this client's own
     * request.
     */
    private boolean exitRequested;

    /**
     * Time of the last flush (or of loadPlayers), compared against the 59000 ms interval in
     * onTimerTick.
     */
    private long lastPingTime;
    private int playerCount;      // 游戏中的玩家数
    /**
     * Raw server seat from the latest exit request; onExitResponse compares it with mySeat.
     */
    private int requestSeat;      // 要求离开的座位号

    public boolean handValid;   // 所持手牌有效标志

    public boolean inProgress;
    public boolean canAct;
    public boolean initialized;
    public String roomInfo;

    /**
     * Allocates four seats and four-slot score arrays, all indexed by relative seat.
     */
    public GameTable(CardGameCanvas display)
    {
        this.display = display;

        seats = new Seat[4];
        for(int i=0; i<seats.length;i++) {
            seats[i] = new Seat();
        }
        roundScores = new int[4];
        totalScores = new int[4];
        roundScoreDeltas =  new int[4];
        lastScores = new int[4];
    }

    /**
     * Seat codes above 3 mark an observer, whose seat is the code minus 4: code 6 means observing
     * seat 2. The method copies each of the four room seat infos into the seats, resets their
     * per-hand state, and returns the player count 4. It also restarts the ping timer and puts the
     * canvas in phase 0.
     */
    public synchronized int loadPlayers(PlayerList list ) {

        Packet packet = display.room.lastPacket;
        observer = false;
        lastPingTime = System.currentTimeMillis();

        int seatNo = list.seatCode;
        observing = false;
        if ( seatNo > 3)
        {
            observer = true;
            seatNo -= 4;
            observing = true;
        }
        else
        {
            observer = false;
        }
        mySeat = seatNo;
        playerCount = 4;
        boolean[] bSeatPresent = new boolean[4];

        for (int i=0; i < bSeatPresent.length; i++)
        {
            bSeatPresent[i] = false;
        }

        for (int i=0; i < 4; i++)
        {
            seats[i].id = display.room.seatInfos[i].id;
            seats[i].name = display.room.seatInfos[i].name;
            seats[i].level = display.room.seatInfos[i].level;
            seats[i].info = display.room.seatInfos[i];
            seats[i].cards = display.room.seatInfos[i].cards;

            seats[i].passCount = 0;
            seats[i].reset();
            bSeatPresent[i] = true;
        }

        for (int i=0; i < bSeatPresent.length; i++)
        {
            if (!bSeatPresent[i])
            {
                System.out.println("Error ReadPlayerList bSeatPresent: " + i);
                return 0;
            }
        }

        // A nonzero exit flag in the list marks an exit as pending, which suppresses most repaints
        // until it clears.
        if (list.exitFlag > 0)
        {
            exitPending = true;
        }
        display.phase = 0;
        return 4;
    }

    /**
     * Rewinding first lets every handler read absolute offsets from the packet start. Two opcodes
     * both lead to onSeatStatus with add set to true. Unknown opcodes are ignored, and the method
     * always reports the packet as handled.
     */
    public boolean onPacket(int op, Packet packet)
    {
        int iSeat = 1;
        packet.rewind();
        switch (op)
        {
            case 57345:
                onPlayerReady(packet );
                break;
            case 57346:
                onDeal(packet);
                break;
            case 57347:
                onPassCards(packet);
                break;
            case 57348:
                onPlayCard(packet);
                break;
            case 57356:
                onScoreUpdate(packet);
                break;

            case 553:
                onSeatStatus(packet, false);
                break;
            case -2147483093:
                onSeatStatus(packet, true);
                break;
            case 554:
                onSeatStatus(packet, true);
                break;

            case 57353:
                onHandUpdate(packet);
                break;

            case 57354:

                onUpdateFlag(packet);
                break;

            case 57355:
                onExitRequest(packet);
                break;
            case -2147426293:
                onExitResponse(packet);
                break;
            case ChatRoom.OP_CHAT:
                if (display.chat != null)
                    display.chat.receive(packet);
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * The seat at offset 8 is converted to a relative seat and marked with status 2. An observer
     * whose relative seat 1 reports 0 at offset 12 also loses hand visibility.
     */
    private synchronized boolean onPlayerReady(Packet packet )
    {
        int seat ;
        seat = packet.readInt( 8);
        seat = readPlayerList( seat );

        if ( observer && seat == 1 )
        {
             int ready;
             ready = packet.readInt( 12 );
             if ( ready == 0 )
             {
                 // 如果是坐临时位置的观察者退出了，就将其手牌设为无效。
                 handValid = false;
             }
        }
        seats[seat].status = 2;
        display.repaint();
        return true;
    }

    /**
     * The deal puts every seat at 13 cards with status 1 and reads this client's 13 cards from
     * bytes 16 to 28. Byte 10 is the pass direction: a nonzero value enters the pass phase 6, and
     * zero skips straight to play phase 7, with the lead seat taken from byte 12.
     */
    private synchronized boolean onDeal(Packet packet)
    {
        int cardStart = 8;
        int cardCode;
        //reset the captured card counts so none are present at the beginning of a hand

        for (int i=0; i<4; i++)
        {
            seatCounts[i] = 0;
            for (int j=0; j < 14; j++)
            {
                seatCards[i][j].setValue(-2);
            }
        }
        dealt = true;
        inProgress = true;

        for (int i = 0; i < 4; i++)
        {
            int index;
            index = readPlayerList( i );

            this.seats[index].cardCount = 13;
            this.seats[index].status = 1;

        }
        // 手牌数据从偏移16开始
        cardStart += 8;
        final int count = 13;
        for(int i=0; i<count;i++) {

            // Taking the byte modulo 52 keeps values within one deck, so 60 becomes 8. A negative
            // remainder, or a hand marked invalid, turns the card into a back (-2).
            cardCode = packet.readByte(cardStart) % 52;
            if (cardCode < 0 || !handValid )
            {
                cardCode = -2;
            }
            handCards[i].setValue(cardCode);
            handCards[i].setEnabled(true);
            cardStart += 1;
        }

        // Sorts before layout, so slot order matches descending value when the hand is drawn.
        sortCards(handCards, 13);
        display.layoutHand();
        display.handLayout.cardCount = 13;

        // exitRequests counts exit requests in a hand; only a seated player with no pending exit
        // has it reset.
        if (!exitPending && !observer)
        {
            exitRequests = 0;
        }
        // Converted to a relative direction, so 0 means no exchange this hand.
        display.passDirection = readPlayerList(packet.readByte( 10 ));
        if ( display.passDirection != 0 )
        {
            display.actionButtons[0].setEnabled(false);
            display.phase = 6;
            display.resetTimers();
            if (!observer)
                display.actionButtons[2].setEnabled(true);        //传牌
            display.showPassBadge = true;
        }
        else
        {
            leadSeat = readPlayerList(packet.readByte( 12 ));
            display.activeSeat = leadSeat;

            display.resetTimers();
            display.phase = 7;

            leadConstraint = true;
            specialCardPlayed = false;
            if (leadSeat == 0 && !observer)
                display.actionButtons[1].setEnabled(true);//出牌
        }

        display.seatCardsTimer = -1;
        display.turnActive = true;

        updatePending = false;
        if ( (!observer && !exitPending) || forceRepaint )
            display.repaint();
        return true;
    }

    /**
     * Each of the three swapped cards is found by the cardIndex in byte 16+i and replaced with the
     * incoming cardIndex in byte 19+i, then lowered. The hand is then resorted, and play begins
     * from the lead seat in byte 13 under the first-trick rule.
     */
    private synchronized boolean onPassCards(Packet packet)
    {
        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < 13; j++)
            {
                if (handCards[j].cardIndex == packet.readByte(16 + i))
                {
                    handCards[j].cardIndex = packet.readByte(19 + i);
                    handCards[j].setRaised(false);
                }
            }
        }
        display.actionButtons[2].setEnabled(false);

        display.showPassBadge = false;
        sortCards(handCards, 13);
        display.layoutHand();
        leadSeat = readPlayerList(packet.readByte( 13 ));
        if (leadSeat == 0 && !observer)
            display.actionButtons[1].setEnabled(true);//出牌
        leadSeat = readPlayerList(packet.readByte( 13 ));
        display.activeSeat = leadSeat;

        display.resetTimers();
        display.phase = 7;
        leadConstraint = true;
        specialCardPlayed = false;
        display.turnActive = true;
        if ( (!observer && !exitPending) || forceRepaint )
            display.repaint();
        return true;
    }

    /**
     * Byte 14 gives the relative seat to act next, which also takes the trick when byte 13 equals
     * 1. The int at offset 8 and byte 12 give the seat that played and its card. A card played by
     * relative seat 0 is also removed from this client's hand.
     */
    private synchronized boolean onPlayCard(Packet packet)
    {
        display.playSound();

        // A finished trick stays on the table until the next card arrives. Only then is it copied
        // to lastPlayedCards and the table cleared to backs (-2).
        if (trickPending)
        {
            for (int i = 0; i < 4; i++)
            {
                lastPlayedCards[i].setValue( playedCards[i].getValue() );
                playedCards[i].setValue(-2);
            }
            trickPending = false;
            leadConstraint = false;
        }
        // Read before the trick is scored, so captor is known when the captured cards are assigned
        // below.
        int captor = readPlayerList( packet.readByte(14) );

        int seat = readPlayerList( packet.readInt(8) );
        byte card = packet.readByte( 12 );

        if ( card < 0 )
            card = -2;

        this.playedCards[seat].setValue( card );

        if (Card.getSuit( card ) == 2)
            specialCardPlayed = true;

        if ( seat == 0 )
            removeCard(card);
        int trickComplete = packet.readByte(13);
        if (trickComplete == 1)
        {
            // 把本墩的分牌记入吃牌方
            for (int i = 0; i < 4; i++)
            {
                // Only values with value/13 equal to 2, plus value 49, are recorded: 14 distinct
                // values at most, which matches the 14 captured-card slots per seat.
                if (playedCards[i].getValue()/13 == 2 || playedCards[i].getValue() == 49)
                {
                    this.seatCards[captor][this.seatCounts[captor]].setValue(playedCards[i].getValue());
                    this.seatCounts[captor]++;
                }
            }

            if (leadConstraint)
                leadConstraint = false;
            // The four cards stay visible until the next onPlayCard call clears them into
            // lastPlayedCards.
            trickPending = true;
            leadSeat = captor;
        }

        display.activeSeat = captor;
        display.turnActive = true;
        display.resetTimers();

        if (!observer)
        {
            // The play button is enabled only when it is relative seat 0's turn to act.
            if ( captor == 0 ) //确定当前谁出牌
                display.actionButtons[1].setEnabled(true);
            else
                display.actionButtons[1].setEnabled(false);
        }
        if ( (!observer && !exitPending) || forceRepaint )
            display.repaint();
        return true;
    }

    /**
     * Only seated players respond. A request carrying this client's own server seat is approved at
     * once; any other request opens a yes/no dialog (code 3) naming the player found at
     * readPlayerList(seat + 1).
     */
    public boolean onExitRequest( Packet packet )
    {
        if ( !observer )
        {
            int offset = 8;
            int seat;
            seat = packet.readInt( offset );
            requestSeat = seat;
            String playerName = seats[readPlayerList( seat + 1 )].info.name;
            System.out.println("  as.GetInt(offset)--->" + packet.readInt(offset) + "          " + playerName);
            System.out.println("iSeat=======" + readPlayerList(seat) + "       " + seats[readPlayerList(seat)].info.name);

            if ( requestSeat == mySeat )
            {
                // 自己提出的退出请求直接同意
                sendExitAnswer( true );
            }
            else
            {
                AlertBox dlg = new AlertBox() ;
                dlg.ask( "询问", playerName + "请求退出.\n您同意吗?", display, 3 );
            }
        }
        return true;
    }

    /**
     * The seat is read from offset 12 and the answer from offset 20, matching the layout
     * sendExitAnswer writes. Because && binds tighter than ||, the first branch runs when this
     * client made the request, the answer is yes, or the client is an observer or has an exit
     * pending without forceRepaint. In that branch, a refusal of this client's own request offers
     * to exit with a penalty (code 4), and any refusal clears exitRequested.
     */
    public boolean onExitResponse( Packet packet )
    {
        int offset = 0;
        offset += 12;
        final int seat = packet.readInt( offset );
        final String playerName = seats[readPlayerList(seat + 1)].info.name;
        int answer = 0;

        if ( packet.readInt( 20 ) == 1 )
            answer = 1;

        if ( requestSeat == mySeat || answer != 0 || (observer || exitPending) && !forceRepaint )
        {
            if ( exitRequested && answer == 0 )
            {
                AlertBox dlg = new AlertBox();
                dlg.ask( "提示", playerName + "拒绝了您的退出请求.现在退出要被扣分.\n您还要退出本游戏吗?", display, 4 );
            }
            if ( answer == 0 )
            {
                exitRequested = false;
            }
        }
        else
        {
            AlertBox dlg = new AlertBox();
            dlg.show( "提示", playerName + "不同意退出。", display );
        }

        return true;
    }

    /**
     * The 20-character name at offset 8 is matched against each seat's name. The seat before the
     * match, (i+3)%4, gets status 1 when add is set and status 4 otherwise: a match at seat 0
     * updates seat 3.
     */
    private boolean onSeatStatus(Packet packet, boolean add)
    {
        String name = packet.readString( 8, 20 );

        for(int i = 0; i < seats.length; i++){
            if(seats[i].name != null && name.compareTo(seats[i].name) == 0){//玩家名相同
                seats[(i+3)%4].status = add? 1 : 4;
                System.out.println("byStatus------------------" + seats[i].status);
                display.repaint();
            }
        }
        // An add turns on forcing repaints and clears the pending exit, so later game handlers
        // redraw even for observers.
        if ( add )
        {
            forceRepaint = true;
            exitPending = false;
        }
        display.repaint();
        return true;
    }

    /**
     * Scores arrive in server seat order at 4-byte steps and are stored by relative seat. Round
     * scores at offset 20 are read only when byte 8 is nonzero; totals at offset 36 are read every
     * time. Each delta is the new value minus the stored one: a stored total of 10 followed by 16
     * gives lastScores 6. The call then ends the hand and starts a 3-tick captured-cards timer.
     */
    private synchronized boolean onScoreUpdate(Packet packet)
    {
        if ( packet.readByte(8) != 0 )
        {
            for (int i=0; i<4; i++)
            {
                int nSeat = readPlayerList( i );
                int iValue = packet.readInt(20+i*4);
                roundScoreDeltas[nSeat] = iValue - roundScores[nSeat];//how much points each player received from the trick
                roundScores[nSeat] = iValue;
            }
        }
        for (int i=0; i<4; i++)
        {
            int seat = readPlayerList( i );
            int iValue = packet.readInt(36+i*4);
            lastScores[seat] = iValue - totalScores[seat];
            totalScores[seat] = iValue;
        }
        inProgress = false;
        display.resetRound();
        display.seatCardsTimer = 3;
        updatePending = true;
        if ( (!observer && !exitPending) || forceRepaint )
            display.repaint();
        return true;
    }

    /**
     * A value of 0 at offset 8 sets updatePending; any other value clears it.
     */
    private synchronized boolean onUpdateFlag( Packet packet )
    {
        if ( packet.readInt(8) == 0 )
            updatePending = true;
        else
            updatePending = false;
        return true;
    }

    /**
     * The hand size at offset 16 is clamped to 0 through min(handCards.length, 13), so 20 becomes
     * 13. A zero at offset 12 turns the first handSize cards into backs; otherwise they are read
     * from byte 20 onward modulo 52 and sorted.
     */
    private synchronized boolean onHandUpdate(Packet packet)
    {
        int i;
        int card;
        int handSize = packet.readInt(16);
        if ( handSize < 0 )
            handSize = 0;
        if ( handSize > handCards.length )
            handSize = handCards.length;
        if ( handSize > 13 )
            handSize = 13;
        int ip = packet.readInt(12);
        if ( ip == 0 )
        {
            handValid = false;
            // 如果手牌区无效，就把牌面上的值都改为背面。
            for( i = 0; i < handSize; i++ )
            {
                handCards[i].setValue(-2);
                handCards[i].setEnabled(true);
            }

        }
        else
        {
            handValid = true;
            for (i = 0; i < handSize; i++)
            {
                card = packet.readByte(20+i) % 52;
                handCards[i].setValue(card);
                handCards[i].setEnabled(true);
            }
            sortCards(handCards, handSize);
            display.layoutHand();
        }

        display.repaint();
        return true;
    }

    /**
     * A nonzero pending count from Connection selects the blocked-network message; otherwise the
     * timeout message is shown.
     */
    public void onConnectionLost(int ip, long id)
    {
        if (Connection.pendingCount() > 0) {
            GameUi.showMessage( "提示消息", "您手机网络已阻塞，请稍候或者退出游戏重新进入。" );

        } else
            GameUi.showMessage( "提示消息", "您手机与服务器联系超时，可能网络已中断，建议您退出游戏重新进入。" );

    }


    /**
     * Closes chat and the main menu before the notice (code 6), and clears any pending exit.
     */
    public void onServerError( int ipList, String message )
    {
        display.chatOpen = false;
        display.showMainMenu(false);

        AlertBox dlg = new AlertBox();
        dlg.showNotice( "提示", message, display, 6 );

        exitPending = false;

    }

    /**
     * Only observers are routed to the server-error path on disconnect.
     */
    public void onDisconnect() {
        if (observer)
        {
            onServerError( 0, "与游戏服务器连接中断,游戏结束!" );
        }
    }


    /**
     * Once more than 59000 ms pass since the last flush, the room network is flushed and the clock
     * restarts. display.tick runs on every call.
     */
    public void onTimerTick( long time )
    {
        if ( time - lastPingTime > 59000 )
        {
            if ( display.room.network != null )
            {
                display.room.network.flush();
            }

            lastPingTime = time;
        }

        display.tick(time);
    }


    public void clearSeatStatus(boolean all)
    {
        for (int i = 0; i < seats.length; i++)
        {
            seats[i].status = 0;
        }
    }

    public void stopConnection()
    {
        if (connection != null)
        {
            connection.close();
        }
    }


    /**
     * In each builder here, the int at offset 4 is the packet size minus 8, with the opcode at
     * offset 0: this 20-byte packet carries 12. The packet sends mySeat and seats[0].playerStatus,
     * hides the captured-cards timer, and disables the ready button.
     */
    public synchronized boolean sendReady()
    {
        Packet packet = new Packet(20);
        packet.write( 0, 57345 );
        packet.write( 4, 12 );
        packet.write( 8, mySeat );
        packet.write( 12, seats[0].playerStatus );
        packet.write( 16, 0 );
        boolean success = connection.send( packet, -1 );
        display.seatCardsTimer = -1;
        display.actionButtons[0].setEnabled(false);
        return success;
    }

    /**
     * The exchange needs exactly three raised cards, whose cardIndex values go into bytes 16, 17
     * and 18 in hand order. With any other count nothing is sent, warning 5 re-enables the pass
     * button, and the method still returns true.
     */
    public synchronized boolean confirmExchange()
    {
        Packet packet = new Packet(19);
        packet.write( 0, 57347 );
        packet.write( 4, 11 );
        packet.write( 8, mySeat );
        packet.write( 12, (byte)3 );
        int count = 0;
        for (int i = 0; i < 13; i++)
        {
            if ( handCards[i].raised )
                count++;
        }
        if (count == 3)
        {
            int j = 0;
            for (int i = 0; i < 13; i++)
            {
                if (handCards[i].raised)
                {
                    packet.write( 16+j, (byte) handCards[i].cardIndex );
                    j++;
                }
            }
            boolean success = connection.send( packet, -1 );
            display.actionButtons[2].setEnabled(false);
            display.turnActive = false;
            return success;
        }
        else
        {
            showWarning(5);
            display.repaint();
            return true;
        }
    }

    public synchronized boolean playTurn()
    {
        Packet packet = new Packet(16);
        packet.write( 0, 57348 );
        packet.write( 4, 8 );
        packet.write( 8, mySeat );
        // If several cards are raised, the last raised slot overwrites byte 12, so only that card
        // is sent; the result is true whatever send returns.
        for (int i = 0; i < 13; i++)
        {
            if (handCards[i].raised)
            {
                packet.write( 12, (byte) handCards[i].cardIndex );
            }
        }

        connection.send( packet, -1 );
        return true;
    }



    public synchronized boolean passTurn()
    {
        Packet packet = new Packet(12);
        packet.write( 0, 57352 );
        packet.write( 4, 4 );
        packet.write( 8, mySeat );

        boolean success = connection.send( packet, -1 );
        return success;
    }

    /**
     * Marks this client as the requester for onExitResponse, counts the request, and sends a
     * 33-byte packet through the room network instead of the game connection.
     */
    public boolean sendExitRequest()
    {
        exitRequested = true;
        int offset = 0;

        Packet packet = new Packet(33);
        packet.write( offset, 57355 );
        offset += 4;

        packet.write( offset, 25 );
        offset += 4;

        packet.write( offset, mySeat );
        exitRequests++;
        offset += 4;

        packet.write( offset, 2 );

        boolean success = display.room.network.send( packet, -1 );
        return success;
    }

    /**
     * Byte offset 12 is skipped, and the ready flag goes at offset 16. A ready leave also resets
     * requestSeat to 0.
     */
    public boolean sendLeave( boolean ready )
    {
        int offset = 0;
        Packet packet = new Packet(20);
        packet.write( offset, 529 );
        offset += 4;
        packet.write( offset, 12 );
        offset += 4;
        packet.write( offset, mySeat );
        offset += 4;

        if ( ready )
            requestSeat = 0;
        offset += 4;
        packet.write( offset,  ready ? 1 : 0 );
        boolean success = display.room.network.send( packet, -1 );
        return success;
    }

    /**
     * Observers and unchanged statuses send nothing. Any nonzero status enables spectating in the
     * session, and the 16 raw bytes are written directly to the connection.
     */
    public void setPlayerStatus(int status)
    {
        if (observer || observing)
            return;
        if (seats[0].playerStatus == status)
            return;
        seats[0].playerStatus = status;
        // Allow-watching is on for any non-zero status.
        GameUi.session.allowSpectate = status != 0;

        Packet packet = new Packet(16);
        packet.write( 0, 57353 );
        packet.write( 4, 8 );
        packet.write( 8, (short)mySeat );
        packet.write( 12, status );
        connection.write(packet.toBytes(), 0, 16);
    }

    /**
     * Offset 8 is left unwritten; the seat goes at 12, the constant 2 at 16, and the answer at 20,
     * where onExitResponse reads it.
     */
    public boolean sendExitAnswer( boolean yes )
    {
        int offset = 0;
        Packet packet = new Packet(24);
        packet.write( offset, -2147426293 );
        offset += 4;
        packet.write( offset, 16 );
        offset += 4;
        offset += 4;
        packet.write( offset, mySeat );
        offset += 4;

        packet.write( offset, 2 );
        offset += 4;

        packet.write(offset, yes ? 1 : 0);

        boolean success = display.room.network.send( packet, -1 );
        return success;
    }

    // 把服务器座位号换算为以本人为0的相对座位号
    public int readPlayerList( int index )
    {
        // Adding 4 keeps the sum nonnegative for server seats 0 to 3. With mySeat 2, server seat 1
        // gives (4+1-2)%4 = 3, and server seat 2 gives 0.
        index = 4 + index - mySeat;

        index = index % 4;
        return index;
    }

    // ---------- 排序 ----------
    public void sortCards(Card[] cards, int length) {
        if(length<2)//1,没东西得排
            return;
        int[] c = new int[13];
        int i=0;
        for(;i<length;i++)
            c[i]=cards[i].getValue();
        quickSort(c,0,length-1);
        for(i=0;i<length;i++)
            cards[i].setValue(c[i]);
    }

    // 按降序排列
    public void quickSort(final int[] cards, int left, int right){
        int tempL = left;
        int tempR = right;
        int base = cards[(tempL+tempR)/2];

        while (true) {
            while (cards[tempL]>base&&tempL<cards.length-1) {//&&tempL后的,防越界
                tempL++;
            }
            while (cards[tempR]<base&&tempR>0) {
                tempR--;
            }
            if (tempL <= tempR) {
                int temp = cards[tempL];
                cards[tempL] = cards[tempR];
                cards[tempR] = temp;
                tempL++;
                tempR--;
            }
            if(tempL>tempR){//放这
                break;
            }
        }

        if (left < tempR)
            quickSort(cards, left, tempR);
        if (right > tempL)
            quickSort(cards, tempL, right);
    }


    /**
     * The matching card's slot takes the last card's value, and the last slot becomes a disabled
     * back. The count then drops and the hand is resorted. With values [40,30,20,10,5], removing
     * 30 gives [40,20,10,5] and a back in slot 4.
     */
    public void removeCard(int card) {
        for (int i = 0; i < seats[0].cardCount; i++) {
            if (card == handCards[i].getValue()) {
                int t = handCards[seats[0].cardCount - 1].getValue();
                handCards[i].setValue(t);
                handCards[i].setRaised(false);
                handCards[seats[0].cardCount - 1].setValue(-2);
                break;
            }
        }

        handCards[seats[0].cardCount - 1].setEnabled(false);
        seats[0].cardCount--;
        display.handLayout.cardCount--;
        sortCards(handCards, seats[0].cardCount);
        display.layoutHand();
    }


    // ---------- 其他 ----------

    // 首家首出
    public boolean validateLead() {
        int cardIndex = -1;
        int selectedCount = 0;
        for (int i = 0; i < seats[0].cardCount; i++) {
            if (handCards[i].raised) {
                selectedCount++;
                cardIndex = i;
            }
        }

        if (selectedCount != 1 || cardIndex < 0 || cardIndex >= 13)
            return false;

        if( leadConstraint && handCards[cardIndex].getValue() != 13 ){
            showWarning(3);
            return false;
        }

        // 未红桃时不能垫红桃
        if(!specialCardPlayed && handCards[cardIndex].suit == 2){
            for(int j = 0; j < seats[0].cardCount; j++)
                if(handCards[j].suit != 2){
                    showWarning(4);
                    return false;
                }
        }
        return true;
    }

    // 首家以后
    public boolean validateFollow() {
        // 必须只选择一张牌
        int cardIndex = -1;
        int selectedCount = 0;
        for(int i = 0; i < seats[0].cardCount; i++) {
            if(handCards[i].raised) {
                selectedCount++;
                cardIndex = i;
            }
        }
        if(selectedCount != 1 || cardIndex < 0 || cardIndex >= 13)
            return false;

        // 必须和首家花色一致
        int leadSuit = playedCards[leadSeat].getValue()/13;
        if(handCards[cardIndex].suit != leadSuit ){
            for(int j = 0; j < seats[0].cardCount; j++) {
                if(handCards[j].getValue()/13 == leadSuit){
                    showWarning(1);
                    return false;
                }
            }
        }

        // 第一轮不能出分
        if( leadConstraint &&
                (handCards[cardIndex].suit == 2 ||
                        (handCards[cardIndex].suit == 3 && handCards[cardIndex].rank == 10)) ){
            showWarning(2);
            return false;
        }
        return true;
    }

    /**
     * For a seated player, reasons 1 to 4 re-enable the play button, and reason 5 re-enables the
     * pass button and the turn so the choice can be made again; observers only see the notice.
     */
    private void showWarning(int reason) {
        String s = "";
        switch(reason) {
            case 1: s = "花色必须和首家一致。"; break;
            case 2: s = "第一轮不能出分。"; break;
            case 3: s = "请先出草花2。"; break;
            case 4: s = "还没有出过红桃，请出其他牌。"; break;
            case 5: s = "请选择3张牌进行交换。"; break;
        }
        if (!observer)
        {
            if (reason < 5)
                display.actionButtons[1].setEnabled(true);  // 恢复出牌按钮
            else
            {
                display.turnActive = true;
                display.actionButtons[2].setEnabled(true);  // 恢复传牌按钮
            }
        }
        new AlertBox().showNotice( "提示", s );
    }
}
